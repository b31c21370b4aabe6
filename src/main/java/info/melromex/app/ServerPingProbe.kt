/*
 * Wraps the tunnel's protectProbe as a function, passing each socket to it and returning its
 * result.
 */
package info.melromex.app

import info.melromex.app.vpn.TunnelRuntime

import java.net.Socket

internal class ServerPingProbe(private val tunnel: TunnelRuntime) : (Socket) -> Boolean {
    override operator fun invoke(socket: Socket): Boolean = tunnel.protectProbe(socket)
}
