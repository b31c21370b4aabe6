/*
 * Reads the account balance in kopeks from the /balance JSON response.
 */
package info.melromex.app

import org.json.JSONObject

internal suspend fun AppViewModel.fetchBalance(): Long {
    val body = repo.api("/balance")
    return JSONObject(body).getLong("balance_kopeks")
}
