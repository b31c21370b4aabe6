/*
 * Draws a full-width connection toggle whose glowing outline and label follow the tunnel status.
 * The system animator duration scale is read and remembered per context. Only when animators are
 * on, the button is active and the motion setting is "full" does a repeating halo animation run;
 * otherwise the glow alpha is fixed. That alpha feeds a Canvas drawn behind the button, while
 * AnimatedContent swaps icon and label on each status change, with durations cut to zero when
 * motion is "off".
 */
package info.melromex.app.ui

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.R
import info.melromex.app.vpn.TunnelStatus

/**
 * Progress belongs directly to the connection action and uses animator-scale-aware pulsing.
 */
@Composable
fun AnimatedConnectionButton(
    status: TunnelStatus,
    active: Boolean,
    toggle: () -> Unit,
) {
    val neonColor = neon
    val iceColor = ice
    val motion = LocalMotion.current
    val connected = status == TunnelStatus.CONNECTED
    val context = LocalContext.current
    // Falls back to "animations on" if the system setting cannot be read
    val animatorsOn = remember(context) {
        runCatching {
            // The default of 1f applies when the setting is absent; a scale of 0 means the user
            // turned animations off, which disables pulsing below.
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }.getOrDefault(true)
    }
    // When connected, alpha swings 0.25 to 0.95 over 2400 ms and back; otherwise 0.25 to 0.60 over
    // 1800 ms. Without animation it holds at 0.85 when connected, else 0.35.
    val pulse = if (animatorsOn && active && motion == "full") {
        rememberInfiniteTransition(label = "connection halo").animateFloat(
            initialValue = 0.25f,
            targetValue = if (connected) 0.95f else 0.60f,
            animationSpec = infiniteRepeatable(
                tween(if (connected) 2400 else 1800, easing = FastOutSlowInEasing),
                RepeatMode.Reverse,
            ),
            label = "halo intensity",
        ).value
    } else if (connected) 0.85f else 0.35f
    // Any status other than the three listed is announced as disconnected; this text becomes the
    // accessibility state description.
    val statusText = when (status) {
        TunnelStatus.CONNECTED -> "VPN подключён"
        TunnelStatus.STARTING -> "VPN подключается"
        TunnelStatus.STOPPING -> "VPN отключается"
        else -> "VPN отключён"
    }
    Box(
        Modifier.fillMaxWidth().height(64.dp)
            .semantics(mergeDescendants = false) { stateDescription = statusText },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            val inset = 2.dp.toPx()
            // The inner ring is inset 2dp on every side, so its size shrinks by 4dp in each
            // dimension. An inactive button pins alpha at 0.15 whatever the pulse, and the stroke
            // is 2dp only when connected.
            drawRoundRect(neonColor.copy(alpha = if (active) pulse else 0.15f), Offset(inset, inset), Size(size.width - inset * 2, size.height - inset * 2), CornerRadius(27.dp.toPx()), style = Stroke((if (connected) 2 else 1).dp.toPx()))
            // The outer ring, drawn only when connected, spans the full canvas at one fifth of the
            // pulse alpha; a pulse of 0.95 gives 0.19. Its 29dp radius versus 27dp for the
            // 2dp-inset ring keeps the two roughly concentric.
            if (connected) drawRoundRect(neonColor.copy(alpha = pulse * 0.20f), Offset.Zero, size, CornerRadius(29.dp.toPx()), style = Stroke(4.dp.toPx()))
        }
        // The 5dp padding keeps the button inside the rings drawn at the canvas edge and 2dp
        // inset.
        MelromexButton(toggle, Modifier.fillMaxSize().padding(5.dp).remoteFocus(), active) {
            // Incoming content fades and grows from 94% scale over 220 ms while the outgoing
            // content shrinks out over 140 ms.
            AnimatedContent(
                targetState = status,
                transitionSpec = {
                    (fadeIn(tween(if (motion == "off") 0 else 220), initialAlpha = 0f) +
                        scaleIn(tween(if (motion == "off") 0 else 220), initialScale = 0.94f)) togetherWith
                        (fadeOut(tween(if (motion == "off") 0 else 140), targetAlpha = 0f) +
                            scaleOut(tween(if (motion == "off") 0 else 140), targetScale = 0.94f))
                },
                label = "connection action",
            ) { state ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    when (state) {
                        // Both transitional states show a spinner instead of an icon, so the user
                        // sees work in progress.
                        TunnelStatus.STARTING, TunnelStatus.STOPPING -> CircularProgressIndicator(Modifier.size(20.dp), color = iceColor, strokeWidth = 2.dp)
                        TunnelStatus.CONNECTED -> Icon(Icons.Rounded.Close, null)
                        else -> Icon(
                            painterResource(R.drawable.ic_melromex_status),
                            null,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // The label names the action a tap performs, not the current state: while
                    // starting it offers to cancel, and while connected it offers to disconnect.
                    Text(
                        when (state) {
                            TunnelStatus.STARTING -> "Отменить подключение"
                            TunnelStatus.STOPPING -> "Отключение…"
                            TunnelStatus.CONNECTED -> "Отключить"
                            else -> "Подключиться"
                        },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
