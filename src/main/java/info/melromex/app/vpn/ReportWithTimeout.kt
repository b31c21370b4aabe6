package info.melromex.app.vpn

import info.melromex.app.data.Repository
import kotlinx.coroutines.withTimeout

/** Reports the outcome within three seconds; any failure, including the timeout, is ignored. */
internal suspend fun reportWithTimeout(repo: Repository, marker: String, hwid: String, metered: Boolean, sid: Int?) {
    try {
        // A timeout throws TimeoutCancellationException, an Exception, so the catch below absorbs
        // it.
        withTimeout(3000L) { report(repo, marker, hwid, metered, sid, false) }
    } catch (_: Exception) {
        /* Reporting is best effort. */
    }
}
