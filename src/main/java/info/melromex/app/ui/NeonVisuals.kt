/*
 * Draws the app's neon-styled widgets in Jetpack Compose: a logo image and a live traffic-speed
 * chart for the VPN tunnel. TrafficChart runs a polling loop once per second while the tunnel is
 * connected. Each pass reads fresh byte counters from TunnelRuntime.state and turns the change
 * since the last pass into per-second rates. The rates feed a fixed 35-entry history, and a blend
 * animation interpolates from the previous history to the new one, so the lines slide instead of
 * jumping. The LocalMotion setting picks every animation length: "off" snaps, "full" uses the
 * longest tween.
 */
package info.melromex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.bytes
import info.melromex.app.R
import info.melromex.app.data.TrafficTotals
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Only "off" and "full" are checked against this value; any other string gets the short 150 ms
 * blend and the 450 ms text tween.
 */
val LocalMotion = staticCompositionLocalOf { "full" }
/**
 * These getters read the theme and so must be called from composable code.
 */
val neon @Composable get() = MaterialTheme.colorScheme.primary
val ice @Composable get() = MaterialTheme.colorScheme.secondary
val muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun NeonLogo(size: Int = 52) = Image(
    painter = painterResource(R.drawable.ic_melromex),
    contentDescription = "Логотип MELROMEX",
    modifier = Modifier.size(size.dp),
    contentScale = ContentScale.Fit,
)

@Composable
fun TrafficChart(tunnel: TunnelState, peak: Long = 0) {
    // The colours are captured here because the Canvas draw lambda below is not composable and
    // cannot call the getters.
    val neonColor = neon
    val iceColor = ice
    val mutedColor = muted
    val motionMode = LocalMotion.current
    // Each pair is (download, upload) in bytes per second, oldest first; starting at zeros draws a
    // flat baseline.
    val samples = remember { mutableStateOf(List(35) { 0f to 0f }) }
    val downRate = remember { mutableLongStateOf(0L) }
    val upRate = remember { mutableLongStateOf(0L) }
    // Starting equal to samples with blend at 1 means the first frame shows no interpolation.
    val previous = remember { mutableStateOf(samples.value) }
    val blend = remember { Animatable(1f) }
    // A change to any key cancels the running loop and starts over with a zeroed history and
    // rates.
    LaunchedEffect(tunnel.connectedAt, tunnel.status, motionMode) {
        var oldDown = tunnel.down
        var oldUp = tunnel.up
        var time = System.nanoTime()
        samples.value = List(35) { 0f to 0f }
        downRate.longValue = 0; upRate.longValue = 0
        var animation: Job? = null
        // When not connected, the loop never starts and the chart stays flat at zero.
        if (tunnel.status != TunnelStatus.CONNECTED) return@LaunchedEffect
        // The loop ends only when the effect is cancelled, on a key change or when the chart
        // leaves composition.
        while (true) {
            delay(1_000)
            val now = TunnelRuntime.state.value
            // Elapsed time is measured rather than assumed to be one second, because delay can
            // overrun; for example, 3000 new bytes over 1.5 s gives 2000 bytes/s.
            val nowTime = System.nanoTime(); val seconds = (nowTime - time) / 1_000_000_000.0
            // Negative deltas, such as after a counter reset, are clamped to zero.
            downRate.longValue = (maxOf(now.down - oldDown, 0) / seconds).toLong(); upRate.longValue = (maxOf(now.up - oldUp, 0) / seconds).toLong()
            // The unfinished blend is cancelled before snapping it back to 0, so two animations
            // never drive it at once.
            animation?.cancel()
            previous.value = samples.value
            // Appending and then keeping the last 35 holds the size fixed by dropping the oldest
            // sample.
            samples.value = (samples.value + (downRate.longValue.toFloat() to upRate.longValue.toFloat())).takeLast(35)
            if (motionMode == "off") blend.snapTo(1f)
            else { blend.snapTo(0f); animation = launch { blend.animateTo(1f, tween(if (motionMode == "full") 900 else 150, easing = LinearEasing)) } }
            oldDown = now.down; oldUp = now.up; time = nowTime
            if (tunnel.status != TunnelStatus.CONNECTED) break
        }
    }
    // The header numbers are smoothed separately from the lines and jump instantly when motion is
    // off.
    val animatedDown by animateFloatAsState(downRate.longValue.toFloat(), tween(if (motionMode == "off") 0 else 450), label = "download value")
    val animatedUp by animateFloatAsState(upRate.longValue.toFloat(), tween(if (motionMode == "off") 0 else 450), label = "upload value")
    Column(Modifier.fillMaxWidth().matte().padding(18.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("СКОРОСТЬ ТРАФИКА", color = mutedColor, fontSize = 11.sp)
            Text(
                "↓ ${bytes(animatedDown.toLong())}/с  ↑ ${bytes(animatedUp.toLong())}/с",
                color = iceColor,
                fontSize = 11.sp,
            )
        }
        Canvas(Modifier.fillMaxWidth().height(85.dp).padding(top = 14.dp)) {
            // Three grid lines at 0, half and full height.
            repeat(3) { row ->
                val y = size.height * row / 2
                drawLine(neonColor.copy(0.1f), Offset(0f, y), Offset(size.width, y))
            }
            // Interpolate from the previous samples towards the current ones while the blend animation runs.
            val blendedSamples = samples.value.mapIndexed { index, current ->
                val old = previous.value[index]
                (old.first + (current.first - old.first) * blend.value) to
                    (old.second + (current.second - old.second) * blend.value)
            }
            // The scale has a floor of 1024 bytes/s, so a quiet link does not fill the chart. The
            // 15% headroom keeps the peak below the top: a 2000 B/s peak gives a 2300 scale and
            // sits at about 87% of the height.
            val max = max(1024f, samples.value.maxOf { max(it.first, it.second) }) * 1.15f
            listOf(true, false).forEach { downLine ->
                val path = Path()
                blendedSamples.forEachIndexed { index, value ->
                    val x = size.width * index / (samples.value.size - 1)
                    // Canvas y grows downward, so the value is subtracted from the height.
                    val y = size.height - (if (downLine) value.first else value.second) / max * size.height
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // Download is drawn in the primary neon colour, upload in LavenderAccent.
                drawPath(path, if (downLine) neonColor else LavenderAccent, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text("Текущее подключение", color = mutedColor, fontSize = 10.sp)
                Text(bytes(TrafficTotals.add(tunnel.down, tunnel.up)), color = iceColor, fontSize = 18.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("Всего на устройстве", color = mutedColor, fontSize = 10.sp)
                // The device total shown is never lower than the peak passed in.
                Text(bytes(maxOf(peak, TrafficTotals.add(tunnel.totalDown, tunnel.totalUp))), color = iceColor, fontSize = 18.sp)
            }
        }
        // 35 seconds matches the 35 samples taken once per second.
        Text("Последние 35 секунд · фактический трафик VPN", color = mutedColor, fontSize = 10.sp)
    }
}
