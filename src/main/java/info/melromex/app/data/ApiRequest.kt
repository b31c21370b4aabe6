/*
 * Sends an API call, adding the stored access token when authorized. On a 401 it refreshes the
 * session at most once under refreshLock, then repeats the call with whatever token is stored by
 * then.
 */
package info.melromex.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun Repository.apiRequest(
    authorized: Boolean,
    path: String,
    body: JSONObject,
    method: String,
): String {
        val usedToken =
            if (authorized) session()?.optString("access_token")?.takeIf { it.isNotBlank() }
            else null
        // An authorized call with no stored token fails before any request is sent.
        if (authorized && usedToken == null) throw ApiException(401, "Войдите в аккаунт")
        val first = request(path, body, usedToken, method)
        if (!authorized || first.first != 401) return checked(first)
        refreshLock.withLock {
            // Refresh only once if another caller has not already done it
            if (session()?.optString("access_token") == usedToken) {
                val usedMarker = vault.get("session.marker")
                val refreshToken = session()?.optString("refresh_token").orEmpty()
                // NonCancellable lets the refresh and its vault writes finish even if this caller
                // is cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    refreshSession(refreshToken, usedToken, usedMarker)
                }
            }
        }
        // If the refresh cleared the session, the retry goes out with a null token.
        val retry = request(path, body, session()?.optString("access_token"), method)
        return checked(retry)
}
