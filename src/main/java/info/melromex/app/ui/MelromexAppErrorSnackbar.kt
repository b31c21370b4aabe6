/*
 * Shows the tunnel's current error, if there is one, as a snackbar and suspends until it is
 * dismissed; with no error, showError returns at once.
 */
package info.melromex.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import info.melromex.app.vpn.TunnelState

internal class MelromexAppErrorSnackbar(
    private val tunnel: State<TunnelState>,
    private val snackbar: SnackbarHostState,
) {
    suspend fun showError() {
        tunnel.value.error?.let { snackbar.showSnackbar(it) }
    }
}
