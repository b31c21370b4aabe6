/*
 * Immutable snapshot of the tunnel that TunnelRuntime publishes as a state flow; changes make a
 * copy, as clearError does to drop an error that has been shown.
 */
package info.melromex.app.vpn

import java.util.UUID

data class TunnelState(
    val status: TunnelStatus = TunnelStatus.IDLE,
    val server: String = "",
    val profileId: String = "",
    val down: Long = 0,
    val up: Long = 0,
    val error: String? = null,
    val totalDown: Long = 0,
    val totalUp: Long = 0,
    val notice: String? = null,
    val connectedAt: Long = 0,
    val quality: String = "unknown",
    val checkedAt: Long = 0,
    val probeMillis: Long = 0,
    val lastSwitch: String? = null,
    val billingSessionId: UUID? = null,
)
