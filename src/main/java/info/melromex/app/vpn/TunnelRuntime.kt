package info.melromex.app.vpn

import java.net.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object TunnelRuntime {
    internal val mutable = MutableStateFlow(TunnelState())
    /**
     * Read-only view for observers; updates go through mutable.
     */
    val state: StateFlow<TunnelState> = mutable.asStateFlow()
    internal val completed = MutableStateFlow<CompletedVpnSession?>(null)
    internal val speeds = MutableStateFlow<List<VpnSpeed>>(emptyList())
    internal val networkRecovery = MutableStateFlow<NetworkRecovery?>(null)

    @Volatile
    internal var healthCheck: (suspend () -> Boolean)? = null

    @Volatile
    internal var exitCheck: (suspend () -> JSONObject)? = null

    @Volatile
    internal var probeProtector: ((Socket) -> Boolean)? = null

    /** Called once the error has been shown, so it is not shown again. */
    fun clearError() = mutable.update { it.copy(error = null) }

    /** Protects a probe socket from the tunnel while it is up; returns true when no tunnel is active. */
    fun protectProbe(socket: Socket): Boolean {
        // STARTING and STOPPING count as active because traffic may already or still be routed.
        // Only IDLE and FAILED skip protection.
        if (state.value.status !in setOf(TunnelStatus.CONNECTED, TunnelStatus.STARTING, TunnelStatus.STOPPING)) return true
        val protectSocket = probeProtector ?: return false
        // A protector that throws reports false rather than propagating.
        return runCatching { protectSocket(socket) }.getOrDefault(false)
    }
}
