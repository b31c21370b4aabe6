/*
 * Builds a 24 by 24 outline gift icon as a white-stroked vector path. It is built once as a
 * top-level value and reused wherever it is referenced.
 */
package info.melromex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val GiftIcon: ImageVector = ImageVector.Builder("Бонусы", 24.dp, 24.dp, 24f, 24f).apply {
    path(stroke = SolidColor(Color.White), strokeLineWidth = 1.6f) {
        moveTo(3f, 8f); lineTo(21f, 8f); lineTo(21f, 12f); lineTo(3f, 12f); close()
        moveTo(5f, 12f); lineTo(5f, 21f); lineTo(19f, 21f); lineTo(19f, 12f)
        moveTo(12f, 8f); lineTo(12f, 21f)
        // Two cubic curves leave and return to the lid's top center, drawing the bow loops above
        // the box.
        moveTo(12f, 8f); curveTo(2f, 8f, 6f, -1f, 12f, 8f); curveTo(18f, -1f, 22f, 8f, 12f, 8f)
    }
}.build()
