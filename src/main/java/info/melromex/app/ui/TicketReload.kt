package info.melromex.app.ui

import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import org.json.JSONObject

internal class TicketReload(
    val id: Int?,
    val model: AppViewModel,
    val rows: MutableState<List<JSONObject>>,
    val more: MutableState<Boolean>,
    val ticket: MutableState<JSONObject?>,
    val loaded: MutableState<Boolean>,
    val error: MutableState<String>
) {
    /**
     * Every exception from ticketChatLoad is swallowed here, including cancellation, so a failed reload
     * never surfaces to the caller.
     */
    suspend operator fun invoke() {
        try {
            ticketChatLoad(id, model, rows, more, ticket, loaded, error)
        } catch (_: Exception) {
        }
    }
}
