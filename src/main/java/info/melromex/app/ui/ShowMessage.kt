/*
 * Shows any pending message in the snackbar and clears it only after showSnackbar returns, which
 * happens once the snackbar is dismissed or times out.
 */
package info.melromex.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import info.melromex.app.AppState
import info.melromex.app.AppViewModel

private suspend fun showMessage(
    state: State<AppState>,
    snackbar: SnackbarHostState,
    model: AppViewModel
) {
    val message = state.value.message ?: return
    snackbar.showSnackbar(message)
    model.dismissMessage()
}
