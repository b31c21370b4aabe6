/*
 * Fetches the reward history from the model into shared state, and turns any exception into an
 * error message instead.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import org.json.JSONObject

internal suspend fun loadHistory(
    model: AppViewModel,
    history: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    try {
        history.value = model.rewardHistory()
    } catch (e: Exception) {
        error.value = rewardError(e)
    }
}
