package info.melromex.app.vpn

import info.melromex.app.data.MeteredOffer
import info.melromex.app.data.Profile
import info.melromex.app.data.Repository

import org.json.JSONObject

/**
 * Only the server list is returned; other status fields are dropped.
 */
suspend fun fetchMeteredCandidates(repo: Repository) =
    MeteredOffer.parse(JSONObject(repo.api("/native/metered/status"))).servers

/** The metered servers that a failover may switch to. */
internal suspend fun Repository.backupCandidatePool(): List<Profile> = fetchMeteredCandidates(this)
