/*
 * Deletes a device from a subscription and calls onDone only when the server reports success.
 */
package info.melromex.app

import info.melromex.app.data.ApiException
import org.json.JSONObject
import java.net.URLEncoder

/** Удаление устройства по hwid. */
internal suspend fun AppViewModel.removeDeviceBody(hwid: String, subscription: Int, onDone: () -> Unit) {
    // URLEncoder uses form encoding, which turns spaces into '+', so they are replaced with %20 to
    // keep the path segment valid.
    val encoded = URLEncoder.encode(hwid, "UTF-8").replace("+", "%20")
    val resp = JSONObject(
        repo.api(
            "/subscription/devices/$encoded?subscription_id=$subscription",
            method = "DELETE",
        )
    )
    if (!resp.optBoolean("success")) throw ApiException(502, "Не удалось удалить устройство")
    onDone()
}
