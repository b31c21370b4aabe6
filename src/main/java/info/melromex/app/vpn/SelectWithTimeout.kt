package info.melromex.app.vpn

import info.melromex.app.data.Profile
import info.melromex.app.data.Repository
import kotlinx.coroutines.withTimeout

/** Selects [target] on the server, giving up after two seconds. */
internal suspend fun selectWithTimeout(repo: Repository, target: Profile) { withTimeout(2000L) { repo.select(target.id) } }
