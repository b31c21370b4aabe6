/*
 * Loads subscriptions from /subscriptions, and falls back to the single /subscription object only
 * when that endpoint answers 404.
 */
package info.melromex.app

import info.melromex.app.data.ApiException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.fetchSubscriptions(): List<JSONObject> {
    try {
        val body = repo.api("/subscriptions")
        // A missing "subscriptions" array gives an empty list, not an error.
        val array = JSONObject(body).optJSONArray("subscriptions") ?: JSONArray()
        return (0 until array.length()).map { i -> array.getJSONObject(i) }
    } catch (e: ApiException) {
        if (e.status != 404) throw e
    }
    // Only on 404 (server without the list): single /subscription.
    val body = repo.api("/subscription")
    val one = JSONObject(body).optJSONObject("subscription")
    return if (one != null) listOf(one) else emptyList()
}
