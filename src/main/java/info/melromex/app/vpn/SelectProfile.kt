/*
 * Selects the given profile when invoked by passing its id to the repository.
 */
package info.melromex.app.vpn

import info.melromex.app.data.Profile
import info.melromex.app.data.Repository

class SelectProfile(
    private val repository: Repository,
    private val profile: Profile,
) {
    suspend operator fun invoke() {
        repository.select(profile.id)
    }
}
