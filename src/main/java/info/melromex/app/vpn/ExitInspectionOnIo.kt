/*
 * Runs a probe's exit inspection on the IO dispatcher and returns its result.
 */
package info.melromex.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun inspectExitOnIo(probe: HealthProbe) =
    withContext(Dispatchers.IO) { inspectProbeExit(probe) }
