/*
 * Collects lists of visible row indices and calls readSupport at most once per list, using the
 * shared acknowledged value to skip ids already sent.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Receives the indices of visible rows and marks the newest visible admin
 * message as read once it is newer than the last acknowledged one.
 */
internal class TicketReadReceipts(
    private val model: AppViewModel,
    private val id: Int,
    private val rows: MutableState<List<JSONObject>>,
    private val acknowledged: MutableLongState,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        val watched = rows.value
        // Indices past the end of rows are dropped. For example, visible [4, 5, 9] with admin ids
        // 40 and 42 at 4 and 5 gives 42; no admin row returns early.
        val newest = value.mapNotNull { watched.getOrNull(it) }
            .filter { it.optString("role") == "admin" }
            .map { it.optLong("id") }.maxOrNull() ?: return
        if (newest <= acknowledged.longValue) return
        // A failed call leaves acknowledged unchanged, so the same id is tried again on the next
        // emission.
        try { model.readSupport(id, newest) } catch (e: CancellationException) { throw e } catch (e: Exception) { return }
        acknowledged.longValue = newest
    }
}
