/*
 * Exchanges a refresh token for a new session. It stores the result only if the stored access
 * token and session marker still equal the values the caller captured, so a newer login or refresh
 * is never overwritten. A 401 or 403 clears the session, marker and account cache under that same
 * condition.
 */
package info.melromex.app.data

import org.json.JSONObject

internal suspend fun Repository.refreshSession(
    refreshToken: String,
    usedToken: String?,
    usedMarker: String?,
) {
        val response = request(
            "/auth/refresh",
            JSONObject().put("refresh_token", refreshToken),
            null,
        )
        if (response.first in listOf(401, 403)) {
            // Drop the session only if nobody replaced it meanwhile
            synchronized(Repository.authWriteLock) {
                val current = session()
                if (
                    current?.optString("access_token") == usedToken &&
                    vault.get("session.marker") == usedMarker
                ) {
                    vault.put("session", null)
                    vault.put("session.marker", null)
                    vault.put("account.cache", null)
                }
            }
        }
        // Reached for every status, 401 and 403 included; whatever checked returns is parsed as
        // the new session, and require fails on a blank access token.
        val session = JSONObject(checked(response))
        require(session.optString("access_token").isNotBlank())
        synchronized(Repository.authWriteLock) {
            val current = session()
            if (
                current?.optString("access_token") == usedToken &&
                vault.get("session.marker") == usedMarker
            ) {
                // Carries the stored user object over when the refresh response omits it.
                if (!session.has("user")) {
                    session()?.optJSONObject("user")?.let { session.put("user", it) }
                }
                vault.put("session", session.toString())
            }
        }
}
