/*
 * Runs one wheel spin: it gets the outcome from the model, turns the wheel to the won segment,
 * then shows the new state and result and refreshes the model. Any failure becomes an error
 * message.
 */
package info.melromex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import info.melromex.app.data.RewardWheel
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun rewardSpin(
    model: AppViewModel,
    turn: Animatable<Float, AnimationVector1D>,
    motion: String,
    data: MutableState<JSONObject?>,
    result: MutableState<JSONObject?>,
    error: MutableState<String?>,
    spinning: MutableState<Boolean>,
) {
    try {
        val spun = model.rewardSpin()
        val spin = spun.getJSONObject("result")
        // Land on the won segment, starting from the wheel's current angle.
        val target = RewardWheel.target(turn.value, spin.getInt("index"))
        turn.animateTo(
            target,
            animationSpec = tween(
                when (motion) {
                    "off" -> 0
                    "full" -> 5200
                    else -> 400
                },
                easing = CubicBezierEasing(0.15f, 0.80f, 0.20f, 1f),
            ),
        )
        // These are set after the animation ends, so the outcome appears only once the wheel has
        // stopped.
        data.value = spun.getJSONObject("state")
        result.value = spin
        model.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = rewardError(e)
    } finally {
        // This only clears the flag, and setting it true is left to the caller.
        spinning.value = false
    }
}
