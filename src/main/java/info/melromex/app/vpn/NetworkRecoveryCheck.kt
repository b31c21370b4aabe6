/*
 * Settles network recovery after a network change by moving it from RESTORING to READY or FAILED,
 * based on the probe's health.
 */
package info.melromex.app.vpn

import android.net.Network

import kotlinx.coroutines.delay

suspend fun checkNetworkRecovery(probe: HealthProbe?, service: MelromexService, token: Long, network: Network) {
    // A null probe counts as unhealthy.
    var healthy = probe?.healthy() == true
    // Give the probe one more chance while this connection attempt is still current
    if (!healthy && service.wanted && service.epoch.get() == token && service.physical == network) {
        delay(1_000)
        healthy = probe?.healthy() == true
    }
    // Rechecks that this attempt is still current after the delay; compareAndSet changes the state
    // only while it is still RESTORING.
    if (service.wanted && service.epoch.get() == token && service.physical == network) TunnelRuntime.networkRecovery.compareAndSet(
        NetworkRecovery.RESTORING,
        if (healthy) NetworkRecovery.READY else NetworkRecovery.FAILED
    )
}
