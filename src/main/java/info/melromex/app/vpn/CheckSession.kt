package info.melromex.app.vpn

import info.melromex.app.data.Repository

/**
 * No timeout or catch here, so repository failures reach the caller.
 */
internal suspend fun checkSession(repo: Repository): Boolean =
    repo.checkRemoteSession()
