/*
 * Polls the reward visit call in an endless loop, skipping the call while spinning is true. Each
 * successful call stores its state in data and announces any weekly award. A success resets the
 * wait to one minute, and each failure doubles it up to five minutes.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun pollRewards(
    model: AppViewModel,
    spinning: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    var delayMs = 60_000L
    while (true) {
        if (!spinning.value) {
            // The loading flag is set only while no state has arrived yet, so later polls refresh
            // without it.
            loading.value = data.value == null
            error.value = null
            try {
                val result = model.rewardVisit()
                delayMs = 60_000L
                data.value = result.getJSONObject("state")
                if (result.optInt("weekly_award") > 0) {
                    model.inform("Подарок за семь посещений: +1 день")
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the caller's coroutine end the loop instead of
                // recording it as an error.
                throw e
            } catch (e: Exception) {
                error.value = rewardError(e)
                // Back off on failure, doubling the wait up to five minutes
                delayMs = (delayMs * 2).coerceAtMost(300_000L)
            } finally {
                loading.value = false
            }
        }
        // The wait also runs while spinning, so a skipped turn is retried after the current delay.
        // For example, two failures in a row give 60000, then 120000, then 240000 ms.
        delay(delayMs)
    }
}
