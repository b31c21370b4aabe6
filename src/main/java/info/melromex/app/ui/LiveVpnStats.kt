/*
 * Renders two VPN status cards in Compose: a live speed chart with the current download and upload
 * figures, and a network recovery banner. Both collect TunnelRuntime state flows with lifecycle
 * awareness and recompose on each emission. LiveVpnSpeed scales every sample against one shared
 * peak and hands each direction to plot, which draws a smoothed curve. NetworkRecoveryCard hides
 * when the status is null and clears READY itself after a delay.
 */
package info.melromex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.melromex.app.vpn.NetworkRecovery
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.VpnSpeed
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun LiveVpnSpeed() {
    val samples by TunnelRuntime.speeds.collectAsStateWithLifecycle()
    val current = samples.lastOrNull()
    // One peak over both directions sets a shared scale for the two curves; the .01 floor avoids
    // dividing by zero when all speeds are zero, and an empty list falls back to 1.0.
    val maxMbps = samples.maxOfOrNull { maxOf(it.downloadMbps, it.uploadMbps) }?.coerceAtLeast(.01) ?: 1.0
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), GraphitePanel, border = BorderStroke(1.dp, SurfaceStroke)) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Скорость сейчас", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Canvas(Modifier.fillMaxWidth().height(125.dp)) {
                repeat(3) { index ->
                    val y = size.height * (index + 1) / 4
                    drawLine(SurfaceStroke.copy(alpha = .48f), Offset(0f, y), Offset(size.width, y))
                }
                if (samples.isEmpty()) return@Canvas
                // Upload is drawn first so the download curve paints over it where the two
                // overlap.
                plot(maxMbps, samples, uploadGlow, upload = true)
                plot(maxMbps, samples, downloadGlow, upload = false)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SpeedValue("Загрузка", "↓", current?.downloadMbps, downloadGlow, Modifier.weight(1f))
                SpeedValue("Отправка", "↑", current?.uploadMbps, uploadGlow, Modifier.weight(1f))
            }
        }
    }
}

// Smoothed line with a gradient fill for one direction; the newest sample sits at the right edge.
private fun DrawScope.plot(max: Double, values: List<VpnSpeed>, color: Color, upload: Boolean) {
    // 39 gaps fit 40 samples: the newest sits at x = width, the one 39 places older sits at x = 0,
    // and older samples fall left of the canvas.
    val stepX = size.width / 39f
    val bottom = size.height * .91f
    fun point(index: Int): Offset {
        val item = values[index]
        val value = if (upload) item.uploadMbps else item.downloadMbps
        val x = size.width - (values.lastIndex - index) * stepX
        // Values map between 91% and 10% of the height; with height 100, a value equal to max
        // gives y = 91 - 81 = 10, and zero sits on the baseline at 91.
        val y = bottom - (value / max).toFloat() * size.height * .81f
        return Offset(x, y)
    }
    val first = point(0)
    val line = Path().apply {
        moveTo(first.x, first.y)
        var previous = first
        for (index in 1..values.lastIndex) {
            val next = point(index)
            val midX = (previous.x + next.x) / 2f
            // Both control points use the midpoint x and keep each neighbour's y, so the curve has
            // flat tangents at the samples and stays between their heights; with one sample the
            // loop never runs and the path is only a moveTo.
            cubicTo(midX, previous.y, midX, next.y, next.x, next.y)
            previous = next
        }
    }
    val fill = Path().apply {
        addPath(line)
        // The index difference is always zero, so this is the right edge; the fill drops to the
        // baseline there and runs back under the oldest point before closing.
        val lastX = size.width - (values.lastIndex - values.lastIndex) * stepX
        lineTo(lastX, bottom)
        lineTo(first.x, bottom)
        close()
    }
    // The drawing order is the gradient area, then a wide faint glow stroke, then the thin line,
    // and last a dot on the newest sample.
    drawPath(fill, Brush.verticalGradient(listOf(color.copy(alpha = .28f), Color.Transparent)))
    drawPath(line, color.copy(alpha = .22f), style = Stroke(width = 8.dp.toPx()))
    drawPath(line, color, style = Stroke(width = 2.dp.toPx()))
    drawCircle(color, 3.dp.toPx(), point(values.lastIndex))
}

@Composable
private fun SpeedValue(label: String, arrow: String, value: Double?, color: Color, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The Russian locale prints a comma decimal, so 12.345 becomes "12,3"; a missing sample
        // shows a dash.
        val number = value?.let { String.format(Locale.forLanguageTag("ru"), "%.1f", it) } ?: "—"
        Text("$arrow $number Мбит/с", color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = muted, fontSize = 12.sp)
    }
}

private val uploadGlow = Color(0xFFFFC377)
private val downloadGlow = Color(0xFF63E5FF)

@Composable
fun NetworkRecoveryCard() {
    // A null status returns before any UI is emitted, so the card takes no space.
    val status = TunnelRuntime.networkRecovery.collectAsStateWithLifecycle().value ?: return
    // Each status change restarts the effect and cancels a pending delay; compareAndSet clears
    // READY only if it is still current, so a newer status survives.
    LaunchedEffect(status) {
        if (status == NetworkRecovery.READY) {
            delay(8_000)
            TunnelRuntime.networkRecovery.compareAndSet(NetworkRecovery.READY, null)
        }
    }
    val text = when (status) {
        NetworkRecovery.WAITING -> "Ожидаем сеть"
        NetworkRecovery.RESTORING -> "Восстанавливаем VPN"
        NetworkRecovery.READY -> "VPN восстановлен"
        NetworkRecovery.FAILED -> "Не удалось восстановить VPN"
    }
    Surface(shape = RoundedCornerShape(15.dp), color = GraphitePanel, border = BorderStroke(1.dp, if (status == NetworkRecovery.READY) MintAccent else SurfaceStroke), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A spinner shows while RESTORING, a check mark for READY, and an ellipsis otherwise.
            if (status == NetworkRecovery.RESTORING) CircularProgressIndicator(Modifier.size(18.dp), color = MintAccent, strokeWidth = 2.dp) else Text(if (status == NetworkRecovery.READY) "✓" else "⋯", color = MintAccent)
            Text(text, color = if (status == NetworkRecovery.READY) MintAccent else LavenderAccent, fontWeight = FontWeight.SemiBold)
        }
    }
}
