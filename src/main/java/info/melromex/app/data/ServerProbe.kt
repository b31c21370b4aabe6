/*
 * Measures how long a TCP connect takes to the first server in each profile's outbound JSON.
 * Probes run on the IO dispatcher, at most 12 at a time. The whole batch is cut off after 20
 * seconds. Each result goes into a shared concurrent queue and is passed to onResult as soon as it
 * is produced. The prepare hook sees each bound socket before it connects. best picks the fastest
 * reachable result.
 */
package info.melromex.app.data

import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object ServerProbe {
    suspend fun measure(
        profiles: List<Profile>,
        prepare: (Socket) -> Boolean = { true },
        onResult: (ProbeResult) -> Unit = {}
    ): List<ProbeResult> {
        // A concurrent queue lets probes on different IO threads append safely, and it keeps the
        // finished results when the timeout cancels the rest.
        val output = ConcurrentLinkedQueue<ProbeResult>()
        // Probes still running after 20 seconds are cancelled; only finished
        // results are returned.
        withTimeoutOrNull(20_000) {
            coroutineScope {
                val gate = Semaphore(12)
                profiles.map { profile ->
                    async(Dispatchers.IO) {
                        gate.withPermit {
                            // Skips the probe if the batch was cancelled while this coroutine
                            // waited for a permit.
                            ensureActive()
                            val millis = try {
                                // A missing key, malformed JSON or an unresolvable host throws
                                // here, and the probe is reported with null millis.
                                val server = JSONObject(profile.outbound).getJSONObject("settings")
                                    .getJSONArray("vnext").getJSONObject(0)
                                val address = InetSocketAddress(server.getString("address"), server.getInt("port"))
                                // Timing covers bind, prepare and connect, in whole milliseconds
                                // with a floor of 1; for example, 0.4 ms truncates to 0 and is
                                // raised to 1.
                                val started = System.nanoTime()
                                Socket().use { socket ->
                                    // Bind first so the caller can prepare the socket before connecting.
                                    val bind = if (address.address is Inet6Address) "::" else "0.0.0.0"
                                    socket.bind(InetSocketAddress(InetAddress.getByName(bind), 0))
                                    if (!prepare(socket)) throw IOException("Probe protection unavailable")
                                    // A connect that takes longer than 1.8 seconds throws and
                                    // counts as unreachable.
                                    socket.connect(address, 1_800)
                                }
                                ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that a timeout does not turn into a
                                // failed result.
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            // A probe cancelled during its connect is neither recorded nor
                            // reported.
                            ensureActive()
                            ProbeResult(profile.id, millis).also { output += it; onResult(it) }
                        }
                    }
                }.awaitAll()
            }
        }
        return output.toList()
    }

    /**
     * Returns null when no probe reached its server.
     */
    fun best(results: List<ProbeResult>): ProbeResult? = results.filter { it.millis != null }.minByOrNull { it.millis!! }
}
