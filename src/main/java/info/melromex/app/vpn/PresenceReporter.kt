/*
 * Reports a device as present while its tunnel session stays open. One invocation gathers the
 * session marker, billing mode, subscription id and device hash, then repeats an open-session
 * check, a connected report and a 30-second pause until the session closes or the given scope
 * stops.
 */
package info.melromex.app.vpn

import info.melromex.app.data.DeviceIdentity
import info.melromex.app.data.Repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class PresenceReporter(
    private val service: MelromexService,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(tunnelConnected: Boolean) {
        if (!tunnelConnected) return
        val repository = Repository(service)
        val marker = repository.sessionMarker()
        // A non-null billing session id selects the metered vault key and lets reporting go ahead
        // without a subscription id.
        val billingSession = TunnelRuntime.state.value.billingSessionId != null
        val subscriptionId = repository.vault.get(
            if (billingSession) "device.metered_subscription_id"
            else "account.subscription_id"
        )
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
        val hwid = DeviceIdentity(service).deviceHash()
        if (marker == null || (subscriptionId == null && !billingSession)) return

        suspend fun report(connected: Boolean) = report(repository, marker, hwid, billingSession, subscriptionId, connected)

        // Report presence periodically while the session stays open; always send a final
        // disconnected report when the loop ends.
        try {
            while (scope.isActive) {
                try {
                    if (!withTimeout(HEALTH_CHECK_TIMEOUT_MS) { repository.hasOpenSession() }) {
                        break
                    }
                    withTimeout(COMMAND_TIMEOUT_MS) { report(true) }
                } catch (error: CancellationException) {
                    // Timeouts are CancellationExceptions too, so a slow check or report only
                    // skips this round while the scope is active.
                    if (!scope.isActive) throw error
                } catch (_: Exception) {
                }
                delay(PRESENCE_INTERVAL_MS)
            }
        } finally {
            // NonCancellable lets the final report run even after cancellation, and runCatching
            // drops its failure or timeout.
            withContext(NonCancellable) {
                runCatching { withTimeout(COMMAND_TIMEOUT_MS) { report(false) } }
            }
        }
    }

    private companion object {
        const val PRESENCE_INTERVAL_MS = 30_000L
        const val HEALTH_CHECK_TIMEOUT_MS = 8_000L
        const val COMMAND_TIMEOUT_MS = 8_000L
    }
}
