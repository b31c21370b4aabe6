/*
 * Builds an hourly (metered) subscription offer from a status JSON object and explains why it
 * cannot be used to connect. parse() reads the tariff, the servers and the remaining seconds only
 * when "metered" is true. It drops server entries that fail validation and turns the rest into
 * Profile objects whose config holds only the address and port. connectionError checks its
 * conditions in order and returns the first message that applies.
 */
package info.melromex.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class MeteredOffer(
    val isMetered: Boolean,
    val subscriptionId: Int?,
    val name: String?,
    val rate: Long?,
    val available: Boolean,
    val seconds: Long?,
    val servers: List<Profile>,
    val bonus: Int,
) {
    /**
     * Because the checks run in order, an unavailable offer reports that even when it also has no
     * servers. A seconds value of null means the time was unknown, and 0 means it is used up. A
     * null result means the offer can connect.
     */
    val connectionError: String?
        get() = when {
            !available -> "Почасовая подписка неактивна"
            servers.isEmpty() -> "Нет доступных серверов для почасовой подписки"
            seconds == null -> "Не удалось проверить доступное время"
            seconds == 0L -> "Пополните баланс, чтобы подключить VPN"
            else -> null
        }

    companion object {
        @Throws(JSONException::class)
        fun parse(status: JSONObject): MeteredOffer {
            // This is the only required field, and getBoolean throws JSONException when it is
            // missing or not a boolean.
            val metered = status.getBoolean("metered")
            // When the status is not metered, tariff is null, so the id, rate and name become null
            // and available becomes false.
            val tariff = status.optJSONObject("tariff").takeIf { metered }
            // optInt gives 0 for a missing key, so a missing or non-positive id ends up as null.
            // The same holds for rate.
            val subscriptionId = tariff?.optInt("subscription_id")?.takeIf { it > 0 }
            val rate = tariff?.optLong("kopeks_per_hour")?.takeIf { it > 0 }
            val available = subscriptionId != null && rate != null &&
                tariff?.optBoolean("available") == true
            // Servers come from the "servers" array, or from a single "server" object when the array is absent.
            val serverValues = status.optJSONArray("servers")
                .takeIf { metered }
                ?.let { array ->
                    List(array.length()) { index -> array.optJSONObject(index) }
                        .filterNotNull()
                } ?: listOfNotNull(status.optJSONObject("server").takeIf { metered })
            // A server needs a non-blank id and name, a host of 1 to 253 letters, digits, dots or
            // hyphens, and a port from 1 to 65535. A missing port reads as 0 and drops the server.
            val servers = serverValues.mapNotNull { value ->
                val id = value.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val name = value.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val host = value.optString("host")
                if (!Regex("[a-zA-Z0-9.-]{1,253}").matches(host)) return@mapNotNull null
                val port = value.optInt("port").takeIf { it in 1..65535 } ?: return@mapNotNull null
                Profile(
                    id,
                    name,
                    JSONObject()
                        .put(
                            "settings",
                            JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port))),
                        )
                        .toString(),
                )
            }
            val tariffName = tariff?.optString("name")?.takeIf { it.isNotBlank() }
            // The default of -1 turns a missing key into null, while a reported 0 stays 0.
            val seconds = status.optLong("available_seconds", -1L).takeIf { metered && it >= 0 }
            // Duplicate server ids keep their first entry, and a missing bonus reads as 0.
            return MeteredOffer(
                metered,
                subscriptionId,
                tariffName,
                rate,
                available,
                seconds,
                servers.distinctBy { it.id },
                status.optInt("welcome_bonus_kopeks"),
            )
        }
    }
}
