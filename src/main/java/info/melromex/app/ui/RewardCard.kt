/*
 * Reveals a card for the given choice, shows the returned state and result, then refreshes the
 * model. The request id changes only after a success, so a failed pick keeps the same id for a
 * retry.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun rewardCard(
    model: AppViewModel,
    choice: Int,
    spinning: MutableState<Boolean>,
    error: MutableState<String?>,
    cardRequest: MutableState<String>,
    cardChoice: MutableState<Int?>,
    data: MutableState<JSONObject?>,
    result: MutableState<JSONObject?>,
) {
    spinning.value = true
    error.value = null
    try {
        val revealed = model.rewardCard(choice, cardRequest.value)
        // Uses the requested choice if the response has none.
        cardChoice.value = revealed.optInt("choice", choice)
        data.value = revealed.getJSONObject("state")
        result.value = revealed.getJSONObject("result")
        // A fresh request id for the next card pick.
        cardRequest.value = UUID.randomUUID().toString()
        model.refresh()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = rewardError(e)
    } finally {
        spinning.value = false
    }
}
