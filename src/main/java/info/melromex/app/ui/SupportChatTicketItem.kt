/*
 * Draws one ticket row in a lazy list from the ticket at the given index. Tapping the row passes
 * it to selectTicket with the shared selected state, and TicketRowContent fills the card.
 */
package info.melromex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class SupportChatTicketItem(private val items: List<JSONObject>, private val selected: MutableState<JSONObject?>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val ticket = items[index]
        // optInt gives 0 when unread_count is absent or not numeric, so such tickets get the faint
        // border; any count above 0, such as 3, switches it to neon.
        val unread = ticket.optInt("unread_count")
        // Remembered per ticket object, so the handler is rebuilt only when this index holds a
        // different JSONObject instance.
        val onClick: () -> Unit = remember(ticket) { { selectTicket(ticket, selected) } }
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .remoteFocus(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(0.7.dp, if (unread > 0) neon else muted.copy(alpha = 0.2f)),
        ) { TicketRowContent(ticket, unread) }
    }
}
