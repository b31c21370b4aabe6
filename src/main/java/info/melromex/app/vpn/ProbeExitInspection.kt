/*
 * Calls the probe's exit inspection directly, on the caller's thread.
 */
package info.melromex.app.vpn

fun inspectProbeExit(probe: HealthProbe) =
    probe.inspectExit()
