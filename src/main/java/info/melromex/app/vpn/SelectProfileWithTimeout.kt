/*
 * Runs profile selection under a two-second limit. If selection takes longer, withTimeout throws
 * TimeoutCancellationException to the caller.
 */
package info.melromex.app.vpn

import info.melromex.app.data.Profile
import info.melromex.app.data.Repository

import kotlinx.coroutines.withTimeout

class SelectProfileWithTimeout(
    private val repository: Repository,
    private val profile: Profile,
) {
    suspend operator fun invoke() {
        withTimeout(2_000) { SelectProfile(repository, profile)() }
    }
}
