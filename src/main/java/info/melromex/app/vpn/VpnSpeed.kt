/*
 * Download and upload rate pair; TunnelRuntime holds a list of them in a flow.
 */
package info.melromex.app.vpn

data class VpnSpeed(val downloadMbps: Double, val uploadMbps: Double)
