/*
 * Deletes a ticket in the background, using the caller-owned busy flag to disable the button until
 * the request ends; success clears deletingState and calls deleted, and failure stores the error
 * message.
 */
package info.melromex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import info.melromex.app.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Кнопка удаления обращения в диалоге настроек: недоступна, пока идёт запрос. */
@Composable
internal fun TicketSettingsDialogDeleteButton(
    scope: CoroutineScope,
    model: AppViewModel,
    id: Int,
    deleted: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    deletingState: MutableState<Boolean>,
) {
    var busy by busyState
    TextButton(
        onClick = {
            busy = true
            scope.launch {
                // runCatching keeps an exception from escaping the launch, so the busy reset below
                // runs after a failure too; a null message is stored as "".
                runCatching { model.deleteTicket(id) }
                    .onSuccess {
                        deletingState.value = false
                        deleted()
                    }
                    .onFailure { errorState.value = it.message.orEmpty() }
                // Runs after either outcome, which re-enables the button.
                busy = false
            }
        },
        enabled = !busy,
    ) {
        Text("Удалить")
    }
}
