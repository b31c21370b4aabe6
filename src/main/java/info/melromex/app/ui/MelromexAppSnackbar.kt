/*
 * Shows the messages posted to the given SnackbarHostState, drawing the current one with the
 * default Material 3 Snackbar.
 */
package info.melromex.app.ui

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class MelromexAppSnackbar(private val snackbar: SnackbarHostState) {
    @Composable
    fun Content() {
        SnackbarHost(
            hostState = snackbar,
            snackbar = { Snackbar(it) },
        )
    }
}
