/*
 * Builds two white, stroke-only outline icons as ImageVectors once at load; a 24 by 24 viewport on
 * 24 dp maps path units one to one to dp.
 */
package info.melromex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val DevicePairIcon: ImageVector =
    ImageVector.Builder("Устройства", 24.dp, 24.dp, 24f, 24f).apply {
        // The screen outline stops at x 14 on its bottom edge and at y 8 on its right, so it
        // clears the phone rectangle at x 16 to 22; close() shuts only that rectangle.
        path(stroke = SolidColor(Color.White), strokeLineWidth = 1.5f) {
            moveTo(14f, 17f); lineTo(3f, 17f); lineTo(3f, 4f); lineTo(21f, 4f)
            lineTo(21f, 8f); moveTo(8f, 17f); lineTo(8f, 21f); moveTo(4f, 21f)
            lineTo(12f, 21f); moveTo(16f, 10f); lineTo(22f, 10f); lineTo(22f, 22f)
            lineTo(16f, 22f); close()
        }
    }.build()

val SubscriptionLinkIcon: ImageVector =
    ImageVector.Builder("Ссылка", 24.dp, 24.dp, 24f, 24f).apply {
        path(
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.9f
        ) {
            moveTo(9f, 15f); lineTo(15f, 9f)
            moveTo(8f, 11f); lineTo(5f, 14f)
            curveTo(0f, 19f, 5f, 24f, 10f, 19f); lineTo(13f, 16f)
            moveTo(11f, 8f); lineTo(14f, 5f)
            curveTo(19f, 0f, 24f, 5f, 19f, 10f); lineTo(16f, 13f)
        }
    }.build()
