/*
 * Posts a metered ticket request and parses the JSON reply into a MeteredSession.
 */
package info.melromex.app.vpn

import info.melromex.app.data.MeteredSession
import info.melromex.app.data.Repository

import org.json.JSONObject

suspend fun requestMeteredTicket(requested: String?, repo: Repository): MeteredSession {
    // A null requested id falls back to the server id stored in the vault under metered.server.
    val body = JSONObject().put("server_id", requested ?: repo.vault.get("metered.server"))
    val raw = repo.api("/native/metered/ticket", body)
    return MeteredSession.parse(JSONObject(raw))
}
