/*
 * Sends one device-presence report, with the hardware id, connection and metered flags, model and
 * optional subscription id, but only while the stored session marker still matches the caller's.
 */
package info.melromex.app.vpn

import android.os.Build
import info.melromex.app.data.Repository
import org.json.JSONObject

/** One device-presence report for the session that [marker] names. */
internal suspend fun report(repo: Repository, marker: String, hwid: String, metered: Boolean, sid: Int?, connected: Boolean) {
    // A report from a session that has since been replaced is dropped without a request.
    if (repo.sessionMarker() != marker) return
    val payload = JSONObject()
        .put("hwid", hwid)
        .put("connected", connected)
        .put("metered", metered)
        .put("device_model", Build.MODEL.take(96))
        .put("platform", "Android")
    // A null sid leaves subscription_id out of the payload entirely.
    if (sid != null) payload.put("subscription_id", sid)
    repo.api("/native/device-presence", payload)
}
