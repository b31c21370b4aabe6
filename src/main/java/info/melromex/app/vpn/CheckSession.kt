package info.melromex.app.vpn

import info.melromex.app.data.Repository

/**
 * No timeout or catch here, so repository failures reach the caller.
 */
internal suspend fun checkSession(repo: Repository): Boolean =
    repo.checkRemoteSession()

/** False once the device session is gone or revoked (the revocation also stops the VPN). */
internal suspend fun Repository.hasOpenSession(): Boolean = checkSession(this)
