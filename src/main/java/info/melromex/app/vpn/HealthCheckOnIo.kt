/*
 * Moves the probe health check onto the IO dispatcher and returns its result.
 */
package info.melromex.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkHealthOnIo(probe: HealthProbe) =
    withContext(Dispatchers.IO) { runProbeHealthCheck(probe) }
