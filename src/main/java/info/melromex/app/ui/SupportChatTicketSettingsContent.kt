/*
 * Renders a save button for one support ticket's settings: it sends the trimmed title and the
 * closed and notify flags through the view model, then calls close on success or stores an error
 * text on failure. The caller owns the busy, title, closed, notify and error states and shares
 * them with this button.
 */
package info.melromex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import info.melromex.app.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SupportChatTicketSettingsContent(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val id: Int,
    private val close: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val closed: MutableState<Boolean>,
    private val notify: MutableState<Boolean>,
    private val error: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The remember keys omit the states, but the lambda reads each value at click time, so it
        // still sends the latest edits.
        val save: () -> Unit = remember(scope, model, id, close) {
            {
                // Busy is set before launching so the button disables at once, and finally clears
                // it after success or failure.
                busy.value = true
                scope.launch {
                    try {
                        model.supportSettings(
                            id,
                            title.value.trim(),
                            closed.value,
                            notify.value
                        )
                        close()
                    } catch (e: Exception) {
                        error.value = ticketError(e)
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
        TextButton(
            onClick = save,
            enabled = !busy.value && title.value.isNotBlank(),
            content = { Text("Сохранить") }
        )
    }
}
