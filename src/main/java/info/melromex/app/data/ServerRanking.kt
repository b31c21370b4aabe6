/*
 * Ranks probed servers by a cost where lower is better. The cost starts from the ping and adds
 * penalties for the stored failure and instability history and for the reported exit load. choose
 * keeps the current server under stable mode unless another server is clearly cheaper. stealth
 * separately flags TLS or REALITY outbounds on port 443.
 */
package info.melromex.app.data

import org.json.JSONObject

object ServerRanking {
    /**
     * Any missing key or JSON parse error yields false.
     */
    fun stealth(profile: Profile): Boolean = runCatching {
        val root = JSONObject(profile.outbound)
        val stream = root.getJSONObject("streamSettings")
        val server = root.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        stream.optString("security") in setOf("tls", "reality") &&
            server.optInt("port") == 443
    }.getOrDefault(false)

    fun score(ping: Long, record: ServerRecord, load: Double?): Double {
        val samples = record.successes + record.failures
        val failureRate = if (samples == 0) 0.0 else record.failures.toDouble() / samples
        // Failures and instability add fixed penalties on top of the measured ping.
        val instability = ping + failureRate * 650 + record.unstable.coerceAtMost(10) * 35
        // A null, NaN, infinite or negative load counts as 0, and the load is capped at 200, so it
        // adds at most 240.
        val exitLoad = (load ?: 0.0).takeIf { it.isFinite() && it >= 0.0 }?.coerceAtMost(200.0) ?: 0.0
        return instability + exitLoad * 1.2
    }

    fun choose(
        results: List<ProbeResult>,
        records: Map<String, ServerRecord>,
        loads: Map<String, Double>,
        current: String?,
        stable: Boolean
    ): ProbeResult? {
        val reachable = results.filter { it.millis != null }
        val ranked = reachable.associateWith { probe ->
            score(probe.millis!!, records[probe.id] ?: ServerRecord(), loads[probe.id])
        }
        // Returns null when no server is reachable.
        val best = ranked.minByOrNull { it.value } ?: return null
        // If the current server is not among the reachable ones, the best one wins.
        val active = ranked.entries.firstOrNull { it.key.id == current } ?: return best.key
        // When stable, keep the current server unless the best one scores clearly lower.
        return if (stable && active.value <= best.value * 1.25 + 40) active.key else best.key
    }
}
