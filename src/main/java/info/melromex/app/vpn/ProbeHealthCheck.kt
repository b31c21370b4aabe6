/*
 * Calls the probe's health check directly and returns its result unchanged.
 */
package info.melromex.app.vpn

fun runProbeHealthCheck(probe: HealthProbe) =
    probe.healthy()
