/*
 * Defines four outline icons as top-level ImageVector values. Each is built once when the file is
 * first loaded and then reused by every caller. Every builder maps a 24-unit viewport onto 24 dp,
 * so path coordinates read directly as dp at default size. Each icon is a single path with no fill
 * and a white stroke, so shapes appear only as outlines; close() finishes loops, and strokes meant
 * to stay open are simply not closed.
 */
package info.melromex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val RocketIcon: ImageVector =
    ImageVector.Builder(
        name = "Самый быстрый",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.5f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // Two cubics run from the tail at (8,15) out to the nose at (21,3) and back to (9,16);
            // close() adds the short tail edge.
            moveTo(8f, 15f)
            curveTo(8f, 8f, 14f, 3f, 21f, 3f)
            curveTo(21f, 10f, 16f, 16f, 9f, 16f)
            close()
            // Each fin is an open polyline whose ends sit against the body stroke, so it needs no
            // closing edge of its own.
            moveTo(9f, 9f)
            lineTo(4f, 10f)
            lineTo(2f, 15f)
            lineTo(8f, 14f)
            moveTo(15f, 15f)
            lineTo(14f, 20f)
            lineTo(9f, 22f)
            lineTo(10f, 16f)
            // Three short parallel diagonals below the tail act as exhaust lines.
            moveTo(6f, 18f)
            lineTo(3f, 21f)
            moveTo(4f, 17f)
            lineTo(2f, 19f)
            moveTo(7f, 20f)
            lineTo(5f, 22f)
            // A cubic reaches three quarters of its control offset, so control points at x 19 and
            // x 14 give an oval window spanning about 14.6 to 18.4 across and 7 to 11 down.
            moveTo(16.5f, 7f)
            curveTo(19f, 7f, 19f, 11f, 16.5f, 11f)
            curveTo(14f, 11f, 14f, 7f, 16.5f, 7f)
            close()
        }
    }
        .build()

val TicketIcon: ImageVector =
    ImageVector.Builder(
        name = "Промокод",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.5f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(3f, 5f)
            lineTo(21f, 5f)
            lineTo(21f, 9f)
            // Control points 4 units inside the edge pull the curve 3 units inward, to x 18 at y
            // 12; the curve at the left edge mirrors this to x 6.
            curveTo(17f, 9f, 17f, 15f, 21f, 15f)
            lineTo(21f, 19f)
            lineTo(3f, 19f)
            lineTo(3f, 15f)
            curveTo(7f, 15f, 7f, 9f, 3f, 9f)
            close()
            // A gap from y 10 to y 14 splits the centre line into two segments.
            moveTo(12f, 7f)
            lineTo(12f, 10f)
            moveTo(12f, 14f)
            lineTo(12f, 17f)
        }
    }
        .build()

val CopyCodeIcon: ImageVector =
    ImageVector.Builder(
        name = "Скопировать",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.6f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(8f, 8f)
            lineTo(19f, 8f)
            lineTo(19f, 21f)
            lineTo(5f, 21f)
            lineTo(5f, 8f)
            close()
            // Only the top and right edges of the back sheet are drawn, and they stay open, so
            // that sheet looks hidden behind the front one.
            moveTo(9f, 4f)
            lineTo(22f, 4f)
            lineTo(22f, 17f)
        }
    }
        .build()

val ShareCodeIcon: ImageVector =
    ImageVector.Builder(
        name = "Поделиться",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.6f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(7f, 11f)
            lineTo(17f, 6f)
            moveTo(7f, 13f)
            lineTo(17f, 18f)
            moveTo(7f, 12f)
            // Controls 4 units out bulge the curve 3 units, giving a circle of radius 3 around
            // (4,12); the nodes at (20,5) and (20,19) repeat this pattern.
            curveTo(7f, 16f, 1f, 16f, 1f, 12f)
            curveTo(1f, 8f, 7f, 8f, 7f, 12f)
            close()
            moveTo(23f, 5f)
            curveTo(23f, 9f, 17f, 9f, 17f, 5f)
            curveTo(17f, 1f, 23f, 1f, 23f, 5f)
            close()
            moveTo(23f, 19f)
            curveTo(23f, 23f, 17f, 23f, 17f, 19f)
            curveTo(17f, 15f, 23f, 15f, 23f, 19f)
            close()
        }
    }
        .build()
