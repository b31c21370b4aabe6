/*
 * Builds a 24 by 24 QR-code icon from one white path. Each corner finder is an outer square with a
 * smaller square inside it, and the even-odd rule turns the inner square into a hole, leaving a
 * ring. The lower-right modules overlap nothing, so they stay solid.
 */
package info.melromex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Иконка QR-кода: белая заливка, правило even-odd вырезает
 * внутренние квадраты из угловых рамок.
 */
val QrCodeIcon: ImageVector = ImageVector.Builder(
        name = "QrCode",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Stroke is null, so the path is only filled.
        path(fill = SolidColor(Color.White), fillAlpha = 1f, stroke = null,
            strokeAlpha = 1f, strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter, strokeLineWidth = 0f,
            pathFillType = PathFillType.EvenOdd,
        ) {
            // Три угловых квадрата: внешняя рамка и вырез внутри неё.
            moveTo(2f, 2f); lineTo(10f, 2f); lineTo(10f, 10f); lineTo(2f, 10f); close()
            // This square lies within 2..10 on both axes, so even-odd leaves a 2-unit frame around
            // a 4-unit hole.
            moveTo(4f, 4f); lineTo(8f, 4f); lineTo(8f, 8f); lineTo(4f, 8f); close()
            moveTo(14f, 2f); lineTo(22f, 2f); lineTo(22f, 10f); lineTo(14f, 10f); close()
            moveTo(16f, 4f); lineTo(20f, 4f); lineTo(20f, 8f); lineTo(16f, 8f); close()
            moveTo(2f, 14f); lineTo(10f, 14f); lineTo(10f, 22f); lineTo(2f, 22f); close()
            moveTo(4f, 16f); lineTo(8f, 16f); lineTo(8f, 20f); lineTo(4f, 20f); close()
            // Модули в правом нижнем углу.
            moveTo(14f, 14f); lineTo(18f, 14f); lineTo(18f, 18f); lineTo(14f, 18f); close()
            // One L-shaped module is traced through six points from (20,14) to (18,20). It
            // overlaps no other shape, so even-odd does not carve it.
            moveTo(20f, 14f); lineTo(22f, 14f); lineTo(22f, 22f); lineTo(18f, 22f)
            lineTo(18f, 20f); lineTo(20f, 20f); close()
            moveTo(14f, 20f); lineTo(16f, 20f); lineTo(16f, 22f); lineTo(14f, 22f); close()
        }
    }.build()
