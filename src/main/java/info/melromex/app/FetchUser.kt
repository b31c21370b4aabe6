package info.melromex.app

import org.json.JSONObject

/**
 * Raw JSON of the user profile, not parsed into fields here. Errors
 * propagate to the caller.
 */
internal suspend fun AppViewModel.fetchUser(): JSONObject =
    JSONObject(repo.api("/auth/me"))
