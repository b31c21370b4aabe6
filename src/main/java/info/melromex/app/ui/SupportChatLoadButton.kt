/*
 * Renders a lazy-list text button whose tap starts loadSupportTickets in the held coroutine scope,
 * handing it the shared ticket list and status flags to update.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import info.melromex.app.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Full-width button that loads further tickets in the given scope. */
internal class SupportChatLoadButton(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val tickets: MutableState<List<JSONObject>>,
    private val configured: MutableState<Boolean>,
    private val moreTickets: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed only on scope and model, so recompositions reuse one lambda; each tap launches its
        // own coroutine in that scope.
        val onClick: () -> Unit = remember(scope, model) {
            { scope.launch { loadSupportTickets(tickets, model, configured, moreTickets, loaded, error) } }
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label and colour are fixed, and the button shows no loading state of its own.
            Text(
                "Загрузить ещё",
                style = AppTypography.bodyMedium,
                color = cyan,
            )
        }
    }
}
