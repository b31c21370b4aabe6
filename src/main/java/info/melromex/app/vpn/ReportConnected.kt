/*
 * Forwards all its arguments to report, adding true as the last flag.
 */
package info.melromex.app.vpn

import info.melromex.app.data.Repository

/**
 * reportWithTimeout calls the same report with false there, and with no timeout.
 */
internal suspend fun reportConnected(repo: Repository, marker: String, hwid: String, metered: Boolean, sid: Int?) =
    report(repo, marker, hwid, metered, sid, true)
