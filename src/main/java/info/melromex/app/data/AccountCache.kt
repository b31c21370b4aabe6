/*
 * Stores an account snapshot as a JSON string tagged with a marker, and reads it back only when
 * the caller's marker matches.
 */
package info.melromex.app.data

import org.json.JSONArray
import org.json.JSONObject

object AccountCache {
  fun encode(marker: String, user: JSONObject, balance: Long, subscriptions: List<JSONObject>, updated: Long): String = JSONObject().put("marker", marker).put("user", user).put("balance", balance).put("subscriptions", JSONArray(subscriptions)).put("updated", updated).toString()
  /**
   * Returns null for null input, a marker mismatch, a missing key or malformed JSON, because every
   * exception is caught.
   */
  fun decode(raw: String?, marker: String?): CachedAccount? { return try {
    val json = JSONObject(raw ?: return null)
    if (json.getString("marker") != marker) return null
    val subscriptions = json.getJSONArray("subscriptions")
    CachedAccount(json.getJSONObject("user"), json.getLong("balance"), List(subscriptions.length()) { subscriptions.getJSONObject(it) }, json.getLong("updated"))
  } catch (e: Exception) {
    null
  } }
}
