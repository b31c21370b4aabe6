package info.melromex.app.vpn

import android.net.Network
import android.os.SystemClock
import info.melromex.app.data.Profile
import info.melromex.app.data.Repository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ranks and measures backup candidates for [profile] on [network], then
 * publishes them as the backup probe if this run is still the current one.
 */
internal suspend fun MelromexService.monitorCheck(paid: Boolean, profile: Profile, checkedAt: Long, network: Network, token: Long) {
    try {
        val repo = Repository(this)
        val candidates = if (paid) {
            // A pool fetch taking over 8 s yields an empty list.
            withTimeoutOrNull(8000L) { repo.backupCandidatePool() }.orEmpty()
        } else {
            subscriptionServers(repo)
        }
        val ranked = backupCandidates(candidates, profile, checkedAt)
        val reach = measureBackups(ranked, network)
        // Publish only if still current: coroutine active, service wanted, epoch still equal to
        // token, same physical network; otherwise the result is stale.
        if (currentCoroutineContext().isActive && wanted && epoch.get() == token && physical == network) backupProbe = MelromexService.BackupProbe(token, network, ranked.toSet(), SystemClock.elapsedRealtime(), reach)
    } catch (error: CancellationException) {
        // Rethrow so cancellation isn't treated as a failed probe.
        throw error
    } catch (_: Exception) {
        // A failed probe leaves the previous backup probe untouched.
    }
}
