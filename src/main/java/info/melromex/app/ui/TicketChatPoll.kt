/*
 * Runs until its coroutine is cancelled, calling ticketChatLoad to refresh the thread's rows,
 * paging flag, ticket and status.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Reloads the thread every 5 s; a failed load shows its error and polling
 * goes on.
 */
internal suspend fun ticketChatPoll(
    id: Int,
    model: AppViewModel,
    rows: MutableState<List<JSONObject>>,
    more: MutableState<Boolean>,
    ticket: MutableState<JSONObject?>,
    loaded: MutableState<Boolean>,
    error: MutableState<String>,
) {
    while (true) {
        try {
            ticketChatLoad(id, model, rows, more, ticket, loaded, error)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's scope ends the loop instead of being shown
            // as an error.
            throw e
        } catch (e: Exception) {
            error.value = ticketError(e)
        }
        // The wait follows every attempt, failed or not, so each load starts about 5 s after the
        // previous one ends.
        delay(5_000)
    }
}
