/*
 * Sends the typed support text. With no ticket id it creates a new ticket and hands the new id to
 * created. With an id it posts the message, clears the input and pending state, reloads the chat
 * into the shared states and scrolls to the newest row. Any non-cancellation failure becomes the
 * error text.
 */
package info.melromex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class TicketSubmit(
    val id: Int?,
    val created: (Int) -> Unit,
    val ticket: MutableState<JSONObject?>,
    val text: MutableState<String>,
    val pending: MutableState<String?>,
    val rows: MutableState<List<JSONObject>>,
    val more: MutableState<Boolean>,
    val error: MutableState<String>,
    val sending: MutableState<Boolean>,
    val model: AppViewModel,
    val list: LazyListState,
    val loaded: MutableState<Boolean>,
    val key: String
) {
    suspend operator fun invoke() {
        try {
            // In this branch text and pending stay as they were.
            if (id == null) {
                val newTicket = model.createSupportTicket(text.value.trim(), key)
                created(newTicket.getInt("id"))
            } else {
                model.sendSupport(id, text.value.trim(), key)
                text.value = ""
                pending.value = null
                ticketChatLoad(id, model, rows, more, ticket, loaded, error)
                // With 5 rows the target is item 5 when more is true and item 4 otherwise.
                if (rows.value.isNotEmpty()) list.animateScrollToItem(rows.value.lastIndex + if (more.value) 1 else 0)
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled send stops instead of being shown as an error.
            throw e
        } catch (e: Exception) {
            error.value = ticketError(e)
        } finally {
            // Runs on success, failure and cancellation alike.
            sending.value = false
        }
    }
}
