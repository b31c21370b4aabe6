/*
 * Draws the VPN power button as three stacked layers: a bauble image, a ring of 22 garland bulbs,
 * and a circular clickable button whose power glyph fades into a check mark as the tunnel
 * connects. PowerControl derives connected and working from the tunnel status. From these it
 * drives several animated floats and a frame-timed orbit phase, which feed drawGarland and the
 * button canvas. Smooth specs are used only when heavyMotionBudget is true; otherwise every
 * animation snaps. SessionOrnament reuses WinterBauble and drawGarland with a fixed phase of 0, so
 * its bulbs glow without travelling.
 */
package info.melromex.app.ui

import android.os.SystemClock
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import info.melromex.app.R
import info.melromex.app.data.SubscriptionDays
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

private val mint = MintAccent
internal val glyphWhite = Color(0xFFF9F7FF)
/**
 * One full turn in radians: bulb angles are fractions of it, and the orbit phase wraps modulo it.
 */
private const val orbitTurn = 6.2831855f

@Composable
fun PowerControl(
    tunnel: TunnelState,
    enabled: Boolean,
    days: Long?,
    hourlyRate: String?,
    click: () -> Unit,
    compact: Boolean,
) {
    val connected = tunnel.status == TunnelStatus.CONNECTED
    // Working covers both STARTING and STOPPING, so the garland lights up and speeds up during
    // either transition.
    val working = tunnel.status == TunnelStatus.STARTING || tunnel.status == TunnelStatus.STOPPING
    val motion = LocalMotion.current
    val lifecycle = LocalLifecycleOwner.current
    val lifecycleState by lifecycle.lifecycle.currentStateAsState()
    // Плавные анимации работают, только если движение не выключено
    // и экран находится на переднем плане.
    val heavyMotionBudget = motion != "off" &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Passed to drawGarland as energy, so at 0 the garland is not drawn and the button's warm
    // inner glow is skipped.
    val ornament by animateFloatAsState(
        targetValue = if (working || connected) 1f else 0f,
        animationSpec = if (heavyMotionBudget) tween(660, easing = FastOutSlowInEasing) else snap(),
        label = "Форма орбиты",
    )
    val check by animateFloatAsState(
        targetValue = if (connected) 1f else 0f,
        animationSpec = if (heavyMotionBudget) tween(560) else snap(),
        label = "Подключение подтверждено",
    )
    // Radians per second multiplied into the orbit phase: 2.45 while working, 0.52 while
    // connected.
    val particleSpeed by animateFloatAsState(
        targetValue = if (working) 2.45f else if (connected) 0.52f else 0.76f,
        animationSpec = if (heavyMotionBudget) tween(620) else snap(),
        label = "Скорость частиц",
    )
    val orbitPhase = remember { mutableFloatStateOf(0f) }
    // Any change of budget, status or motion mode restarts the loop; when idle or without the
    // heavy budget, the phase resets to 0 and the effect ends.
    LaunchedEffect(heavyMotionBudget, working, connected, motion) {
        if (!heavyMotionBudget || (!working && !connected)) {
            orbitPhase.floatValue = 0f
            return@LaunchedEffect
        }
        // Фаза гирлянды сдвигается не чаще, чем позволяет режим движения.
        var previous = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                val delta = now - previous
                // The phase advances only after 28 ms in "full" mode or 55 ms otherwise; previous
                // stays put on skipped frames, so time keeps accumulating until a step fires.
                val cadence = if (motion == "full") 28_000_000L else 55_000_000L
                if (delta >= cadence) {
                    // The delta is capped at 100 ms so a stalled frame moves the garland by at
                    // most 0.1 s of motion; for example, 40 ms at speed 2.45 adds 0.098 rad.
                    val seconds = delta.coerceAtMost(100_000_000L) / 1_000_000_000f
                    // The modulo keeps the phase within [0, orbitTurn) however long the loop runs.
                    orbitPhase.floatValue = (orbitPhase.floatValue + seconds * particleSpeed) %
                        orbitTurn
                    previous = now
                }
            }
        }
    }
    val powerFocus = remember { FocusRequester() }
    // На телевизоре фокус сразу ставится на кнопку.
    val tvLayout = isTelevision()
    LaunchedEffect(tvLayout) {
        // runCatching absorbs the IllegalStateException that requestFocus throws if the requester
        // is not yet attached to a node.
        if (tvLayout) runCatching { powerFocus.requestFocus() }
    }
    val pressSource = remember { MutableInteractionSource() }
    val pressed by pressSource.collectIsPressedAsState()
    // Pressing shrinks the bauble, garland and button to 0.95; this still springs under reduced
    // motion and is only disabled by "off", unlike the tilt, which needs the full budget.
    val press by animateFloatAsState(
        targetValue = if (pressed && motion != "off") 0.95f else 1f,
        animationSpec = if (motion != "off") spring(dampingRatio = 0.62f) else snap(),
        label = "Нажатие",
    )
    val pressTilt by animateFloatAsState(
        targetValue = if (pressed && heavyMotionBudget) -4f else 0f,
        animationSpec = if (heavyMotionBudget) spring(dampingRatio = 0.48f) else snap(),
        label = "Покачивание шара",
    )
    // The label is also the Crossfade target, and the semantics block compares it with the connect
    // text to decide whether to speak the rate.
    val label = when (tunnel.status) {
        TunnelStatus.STARTING -> "Подключение…"
        TunnelStatus.STOPPING -> "Отключение…"
        TunnelStatus.CONNECTED -> "Отключить"
        else -> "Подключить"
    }
    // During STARTING a tap is announced as cancelling, while STOPPING and CONNECTED both read as
    // disconnect.
    val action = when (tunnel.status) {
        TunnelStatus.STARTING -> "Отменить подключение VPN"
        TunnelStatus.STOPPING, TunnelStatus.CONNECTED -> "Отключить VPN"
        else -> "Подключить VPN"
    }
    // Restarts when connected or connectedAt changes; value is reset to 0 first, so a new session
    // never shows the previous count.
    val uptime by produceState(initialValue = 0L, connected, tunnel.connectedAt) {
        value = 0L
        // connectedAt is compared against elapsedRealtime, so it must come from that same clock; a
        // value of 0 or less leaves uptime at 0.
        while (connected && tunnel.connectedAt > 0) {
            val ms = (SystemClock.elapsedRealtime() - tunnel.connectedAt).coerceAtLeast(0L)
            value = ms / 1_000L
            // Sleeps until the next whole second of the session: ms = 12340 gives uptime 12 and a
            // 660 ms delay, so the next tick lands at 13000.
            delay(1_000L - (ms % 1_000L))
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(
                max = if (compact) 340.dp else 435.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // For a 400dp-wide non-compact slot, frameSize is 400dp and 0.72 × 400 = 288dp, so
        // powerSize is capped at 280dp.
        val frameSize = minOf(maxWidth, maxHeight, 435.dp)
        val powerSize = minOf(
            frameSize * 0.72f,
            if (compact) 256.dp else 280.dp,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(frameSize),
            contentAlignment = Alignment.Center,
        ) {
            // The bauble and the garland take the same tilt and scale as the button, so all three
            // layers move together on press.
            WinterBauble(
                size = powerSize,
                modifier = Modifier
                    .rotate(pressTilt)
                    .scale(press),
            )
            Canvas(
                Modifier
                    .matchParentSize()
                    .rotate(pressTilt)
                    .scale(press),
            ) {
                // A radius of 0.485 of the button matches the button canvas's glow radius;
                // drawGarland then places the bulbs just outside it, at 1.035×.
                val loop = powerSize.toPx() * 0.485f
                if (loop > 0f) drawGarland(
                    this,
                    orbitPhase.floatValue,
                    loop,
                    1f,
                    ornament,
                )
            }
            // Сама кнопка — ровный круг поверх декоративного слоя.
            Box(
                modifier = Modifier
                    .size(powerSize)
                    // Фокус пульта ставится на саму кнопку.
                    .focusRequester(powerFocus)
                    .remoteFocus()
                    .clip(CircleShape)
                    .semantics(mergeDescendants = false) {
                        // The hourly rate is spoken only alongside the connect action.
                        val isConnectAction = label == "Подключить"
                        contentDescription =
                            if (isConnectAction && hourlyRate != null) "$action, $hourlyRate" else action
                        stateDescription = when {
                            connected -> "VPN подключён"
                            working -> label
                            else -> "VPN выключен"
                        } + days?.let { ". Осталось ${SubscriptionDays.label(it)}" }.orEmpty()
                    }
                    .clickable(
                        interactionSource = pressSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.Button,
                        onClick = click,
                    )
                    .scale(press),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.matchParentSize()) {
                    // Returns early when layout gives the canvas no size, so no zero-radius
                    // gradient is built.
                    val radius = size.minDimension * 0.485f
                    if (radius <= 0f) return@Canvas
                    if (ornament > 0f) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                0f to Color.Transparent,
                                1f to Color(0xFFFFB25C).copy(alpha = ornament * 0.19f),
                                center = center,
                                radius = radius,
                            ),
                            radius = radius,
                        )
                    }
                    // This local center shadows the DrawScope center: the glow above uses the true
                    // middle, while the glyph sits 0.36 radius higher to leave room for the offset
                    // label.
                    val center = center - Offset(0f, radius * 0.36f)
                    val half = radius * 0.27f
                    val stroke = half * 0.15f
                    // The power glyph fades out by 1 − check while the check draws in; the arc
                    // from −56° sweeping 292° leaves a 68° gap at the top, centred on 270°, where
                    // the vertical bar sits.
                    if (check < 1f) {
                        val inverse = 1f - check
                        drawArc(
                            color = glyphWhite.copy(alpha = inverse),
                            startAngle = -56f,
                            sweepAngle = 292f,
                            useCenter = false,
                            topLeft = center - Offset(half, half),
                            size = Size(half * 2f, half * 2f),
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                        drawLine(
                            color = glyphWhite.copy(alpha = inverse),
                            start = center - Offset(0f, half * 1.1f),
                            end = center - Offset(0f, half * 0.27f),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round,
                        )
                    }
                    if (check > 0f) {
                        drawCircle(mint.copy(alpha = check), half * 1.22f, center, style = Stroke(stroke))
                        val a = center + Offset(-half * 0.77f, 0f)
                        val b = center + Offset(-half * 0.23f, half * 0.52f)
                        val c = center + Offset(-half * 0.65f, half * 0.93f)
                        // The first stroke a→b grows over the first 38% of check, and the second
                        // stroke b→c over the remaining 62%: check 0.19 draws half of the first,
                        // and check 0.69 gives a tail of 0.5.
                        drawLine(mint, a, a + (b - a) * (check / 0.38f).coerceAtMost(1f), stroke, StrokeCap.Round)
                        val tail = ((check - 0.38f) / 0.62f).coerceIn(0f, 1f)
                        if (tail > 0f) drawLine(mint, b, b + (c - b) * tail, stroke, StrokeCap.Round)
                    }
                }
                // Text swaps cross-fade only when the label changes; uptime is handed to
                // PowerControlLabel as a State holder refreshed on each recomposition.
                Crossfade(
                    targetState = label,
                    modifier = Modifier.offset(y = powerSize * if (compact) 0.17f else 0.19f),
                    animationSpec = if (heavyMotionBudget) tween(180) else snap(),
                    label = "Действие VPN",
                ) { state ->
                    PowerControlLabel(rememberUpdatedState(uptime), powerSize, hourlyRate)(state)
                }
            }
        }
    }
}

/**
 * Draws 22 bulbs evenly spaced on a circle of 1.035 × loop around the scope centre, each as a soft
 * radial glow plus a small bright core; it draws nothing when energy is 0 or less.
 */
private fun drawGarland(scope: DrawScope, phase: Float, loop: Float, strength: Float, energy: Float) {
    if (energy <= 0f) return
    val softGold = Color(0xFFFFBB63)
    val brightBulb = Color(0xFFFFF1C2)
    repeat(22) { step ->
        val angle = orbitTurn * step.toFloat() / 22f
        val bulb = scope.center + Offset(cos(angle), sin(angle)) * (loop * 1.035f)
        // С ростом energy лампочки загораются по кругу одна за другой.
        val head = 1.45f * energy - step.toFloat() / 22f * 0.45f
        val wave = head.coerceIn(0f, 1f) * strength
        // Brightness ripples between 76% and 100% of wave, with two crests around the ring that
        // move as the phase grows.
        val alive = wave * (0.76f + 0.24f * sin(angle * 2f - phase))
        val momentRadius = loop * 0.105f
        scope.drawCircle(
            brush = Brush.radialGradient(
                0f to softGold.copy(alpha = 0.75f * alive),
                1f to Color.Transparent,
                center = bulb,
                radius = momentRadius,
            ),
            radius = momentRadius,
            center = bulb,
        )
        scope.drawCircle(brightBulb.copy(alpha = alive), loop * 0.027f, bulb)
    }
}

@Composable
fun SessionOrnament(modifier: Modifier, connected: Boolean, background: Boolean = false) {
    // Energy fades to 1 while connected, so the bulbs light one by one but never travel, because
    // the phase is fixed at 0.
    val motion = LocalMotion.current
    val energy by animateFloatAsState(
        targetValue = if (connected) 1f else 0f,
        animationSpec = if (motion == "off") snap() else tween(480),
        label = "Свечение ёлочного шара",
    )
    val targetModifier = if (background) modifier.alpha(0.62f) else modifier
    BoxWithConstraints(
        modifier = targetModifier,
        contentAlignment = Alignment.Center,
    ) {
        // В фоновом режиме шар крупнее и сдвинут вправо.
        val cardLimit = minOf(maxWidth, maxHeight)
        // In background mode the ornament takes 88% of the smaller side, shifts right by 35% of
        // the width and is drawn at 62% alpha.
        val ornamentSize = cardLimit * if (background) 0.88f else 0.76f
        Box(
            modifier = (if (background) Modifier.offset(x = maxWidth * 0.35f) else Modifier)
                .size(cardLimit),
            contentAlignment = Alignment.Center,
        ) {
            WinterBauble(ornamentSize)
            Canvas(Modifier.matchParentSize()) {
                val loop = ornamentSize.toPx() * 0.485f
                if (loop > 0f) drawGarland(this, 0f, loop, 1f, energy)
            }
        }
    }
}

@Composable
private fun WinterBauble(size: Dp, modifier: Modifier = Modifier) {
    // The caller's modifier is applied after the enlarging size and upward offset, so its rotate
    // and scale act on the enlarged, raised image.
    Image(
        painter = painterResource(R.drawable.winter_bauble),
        contentDescription = null,
        // Картинка крупнее заданного размера и приподнята, чтобы шар
        // совпал с кругом кнопки.
        modifier = Modifier
            .size(size * 1.22f)
            .offset(y = -size * 0.11f)
            .then(modifier),
        contentScale = ContentScale.FillBounds,
    )
}
