/*
 * Holds cached account data: the user JSON, a balance, subscription objects and an updated value.
 */
package info.melromex.app.data

import org.json.JSONObject

data class CachedAccount(
    val user: JSONObject,
    val balance: Long,
    val subscriptions: List<JSONObject>,
    val updated: Long,
)
