/*
 * Runs the metered control channel for one connect attempt: the callback from MeteredControl.run
 * marks the tunnel connected and starts monitoring, and when the channel ends the session either
 * keeps being monitored or is stopped. Each engine action first checks that `wanted` is set and
 * the epoch still equals `token`.
 */
package info.melromex.app.vpn

import info.melromex.app.data.MeteredProxy
import info.melromex.app.data.MeteredSession
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.delay

internal suspend fun MelromexService.runMeteredControl(
    proxy: MeteredProxy,
    metered: MeteredSession,
    socket: Socket,
    ended: CountDownLatch,
    token: Long,
    probe: HealthProbe
) {
    try {
        MeteredControl.run(proxy.port, proxy.user, proxy.password, metered.controlHost, metered.controlPort, metered.ticket, socket) {
            submitEngine {
                // A newer attempt changes the epoch, so a stale control run cannot mark the tunnel
                // connected.
                if (wanted && epoch.get() == token) {
                    markConnected(metered.data, it)
                    monitor(metered.data, probe, token, true)
                }
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates, while other failures go straight to the
        // cleanup below.
        throw error
    } catch (ignored: Exception) {
    } finally {
        // Control channel is gone: keep monitoring if billing started, otherwise stop the metered session
        ended.countDown()
        if (wanted && epoch.get() == token) delay(1_200)
        submitEngine {
            if (wanted && epoch.get() == token) {
                // A billing session id means billing started, so monitoring continues, now without
                // the health probe.
                if (TunnelRuntime.state.value.billingSessionId != null) {
                    monitor(metered.data, null, token, true)
                } else stopMetered("Не удалось открыть почасовую VPN-сессию")
            }
        }
    }
}
