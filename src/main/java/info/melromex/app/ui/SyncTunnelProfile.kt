/*
 * Copies the tunnel's current profile ID into the model's selection on each call.
 */
package info.melromex.app.ui

import androidx.compose.runtime.State
import info.melromex.app.AppViewModel
import info.melromex.app.vpn.TunnelState

internal fun syncTunnelProfile(
    model: AppViewModel,
    tunnel: State<TunnelState>
) {
    model.syncTunnelSelection(tunnel.value.profileId)
}
