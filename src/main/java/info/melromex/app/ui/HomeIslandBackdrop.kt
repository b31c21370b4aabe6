/*
 * Draws the winter village artwork used behind the home screen and other pages, with optional
 * falling snow and a warm glow that pulses when a balance changes. WinterSnow keeps an
 * elapsed-seconds state that a frame loop advances and a Canvas reads to place each flake, so only
 * drawing repeats per tick. The snow and glow animations stop when LocalMotion is "off", and the
 * snow also stops while the lifecycle is below RESUMED.
 */
package info.melromex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import info.melromex.app.R
import kotlin.math.sin

@Composable
fun HomeIslandBackdrop(modifier: Modifier) {
    BoxWithConstraints(modifier) {
        Image(
            painterResource(R.drawable.winter_village),
            null,
            Modifier.matchParentSize(),
            alignment = Alignment.BottomCenter,
            contentScale = ContentScale.Crop,
        )
        // Snow is drawn after the image so the flakes sit on top of it; this home version uses the
        // full, non-sparse flake set.
        WinterSnow(Modifier.matchParentSize())
    }
}

// Falling snow; only animates while motion is on and the lifecycle is resumed.
@Composable
private fun WinterSnow(modifier: Modifier = Modifier, sparse: Boolean = false) {
    // Collected as state so leaving or re-entering RESUMED recomposes and flips the animate key
    // below.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val animate = LocalMotion.current != "off" && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val seconds = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        // Resume from the current time instead of restarting at zero.
        val start = withFrameNanos { it } - (seconds.floatValue * 1_000_000_000).toLong()
        var last = start
        while (true) {
            withFrameNanos { now ->
                // Throttle updates to roughly 24 fps.
                if (now - last >= 41_000_000L) {
                    seconds.floatValue = (now - start) / 1e9f
                    last = now
                }
            }
        }
    }

    Canvas(modifier) {
        // Reading the state inside the draw block ties each tick to a redraw rather than a
        // recomposition.
        val t = seconds.floatValue
        val count = if (sparse) 20 else 46
        for (i in 0 until count) {
            // Every fourth flake is big: brighter, larger and falling about twice as fast.
            val big = i % 4 == 0
            // Position wraps with modulo 1. For i = 4 at t = 10: (2.89444 + 0.48) % 1 gives
            // 0.37444 of the height. A big flake crosses the screen in about 21 s, a small one in
            // about 45 s.
            val y = (0.72361f * i + (if (big) 0.048f else 0.022f) * t) % 1f
            // The per-index fraction spreads flakes across the width, and the sine adds a sideways
            // sway of up to 1.9% of the width.
            val x = (0.61803f * i % 1f + sin(0.5f * t + i) * 0.019f) * size.width
            val alpha = (if (big) 0.44f else 0.22f) * (if (sparse) 0.55f else 1f)
            drawCircle(
                color = Color(0xFFDCEEFF).copy(alpha = alpha),
                radius = size.minDimension * (if (big) 0.0033f else 0.0018f),
                center = Offset(x, y * size.height),
            )
        }
    }
}

@Composable
fun WinterBalanceGlow(modifier: Modifier, balance: Long?) {
    val reduce = LocalMotion.current == "off"
    val alpha = remember { Animatable(0.18f) }
    // Keyed on balance, so each new value, including the first, restarts the pulse from the
    // current alpha; a change mid-pulse cancels the running animation.
    LaunchedEffect(balance, reduce) {
        if (reduce) return@LaunchedEffect
        alpha.animateTo(0.39f, tween(350))
        alpha.animateTo(0.18f, tween(800))
    }

    Canvas(modifier) {
        val center = Offset(size.width * 0.94f, size.height * 0.18f)
        val radius = size.width * 0.56f
        // Skips drawing when the canvas has no width.
        if (radius <= 0f) return@Canvas
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFFFCE8B).copy(alpha = alpha.value),
                    Color.Transparent,
                ),
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )
    }
}

// Page background: the winter village photo, optional snow, and a darkening gradient on top.
@Composable
fun IslandPageBackdrop(modifier: Modifier, dim: Boolean = false, snow: Boolean = false) {
    Box(modifier.background(Color(0xFF08162A)), contentAlignment = Alignment.TopStart) {
        Image(
            painterResource(R.drawable.winter_village),
            null,
            Modifier.matchParentSize(),
            alignment = Alignment.BottomCenter,
            contentScale = ContentScale.Crop,
        )
        // Snow is placed under the gradient box, so the darkening tints the flakes as well as the
        // photo.
        if (snow) WinterSnow(Modifier.matchParentSize(), sparse = true)
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x5C08162A),
                        0.40f to Color(0x9B08162A),
                        1f to Color(
                            when {
                                // Snow is checked first, so it wins over dim and gives the
                                // lightest bottom shade; plain pages get the darkest.
                                snow -> 0x2608162A
                                dim -> 0x4508162A
                                else -> 0x6808162A
                            }
                        ),
                    )
                )
        )
    }
}
