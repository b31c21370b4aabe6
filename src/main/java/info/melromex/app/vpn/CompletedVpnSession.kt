/*
 * Bundles a tunnel state, an end timestamp and a details flag.
 */
package info.melromex.app.vpn

data class CompletedVpnSession(
    val tunnel: TunnelState,
    val endElapsed: Long,
    val openDetails: Boolean,
)
