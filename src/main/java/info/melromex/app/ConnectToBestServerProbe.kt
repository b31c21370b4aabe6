package info.melromex.app

import info.melromex.app.vpn.TunnelRuntime

import java.net.Socket

/** Выводит сокет пробы из туннеля через TunnelRuntime.protectProbe. */
class ConnectToBestServerProbe(private val tunnel: TunnelRuntime) : (Socket) -> Boolean {
    /**
     * Reports exactly what protectProbe returns for the given socket.
     */
    override fun invoke(socket: Socket): Boolean = tunnel.protectProbe(socket)
}
