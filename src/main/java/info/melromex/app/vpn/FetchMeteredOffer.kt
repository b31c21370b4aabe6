package info.melromex.app.vpn

import info.melromex.app.data.MeteredOffer
import info.melromex.app.data.Repository
import org.json.JSONObject

/** Loads and parses the current metered offer status. */
internal suspend fun fetchMeteredOffer(repo: Repository): MeteredOffer =
    MeteredOffer.parse(JSONObject(repo.api("/native/metered/status")))
