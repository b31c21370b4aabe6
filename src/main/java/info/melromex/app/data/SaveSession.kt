/*
 * Stores a new login response only if both tokens are present. Under the shared write lock it
 * clears the account cache and Telegram auth and sets a new random marker.
 */
package info.melromex.app.data

import java.util.UUID
import org.json.JSONObject

internal suspend fun Repository.saveSession(response: JSONObject) {
        if (
            response.optString("access_token").isBlank() ||
            response.optString("refresh_token").isBlank()
        ) {
            throw IllegalArgumentException("Некорректный ответ авторизации")
        }
        synchronized(Repository.authWriteLock) {
            vault.put("account.cache", null)
            // A new marker makes any refresh begun before this login discard its result.
            vault.put("session.marker", UUID.randomUUID().toString())
            vault.put("auth.telegram", null)
            vault.put("session", response.toString())
        }
}
