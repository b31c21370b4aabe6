/*
 * STARTING, CONNECTED and STOPPING are the states in which protectProbe needs a protector.
 */
package info.melromex.app.vpn

enum class TunnelStatus { IDLE, STARTING, CONNECTED, STOPPING, FAILED }
