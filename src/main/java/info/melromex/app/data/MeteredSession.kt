/*
 * Builds a session from a JSON response that holds two outbound profiles, a control host and port,
 * and a hex ticket. The parse function checks the ticket and port first, requires the data
 * outbound to use ws over TLS, and decodes the ticket to 32 bytes. Any missing or malformed field
 * throws, so callers get either a complete session or an exception.
 */
package info.melromex.app.data

import org.json.JSONArray
import org.json.JSONObject

data class MeteredSession(
    val data: Profile,
    val control: Profile,
    val controlHost: String,
    val controlPort: Int,
    val ticket: ByteArray,
) {
    companion object {
        private val tokenPattern = Regex("[0-9a-fA-F]{64}")

        fun parse(response: JSONObject): MeteredSession {
            val name = response.getString("name")
            val controlHost = response.getString("control_host")
            val controlPort = response.getInt("control_port")
            val controlTicket = response.getString("control_ticket")
            // The ticket must be exactly 64 hex digits, which the decoding below relies on. A port
            // outside 1..65535 throws IllegalArgumentException.
            require(tokenPattern.matches(controlTicket) && controlPort in 1..65535)
            // A non-blank server_id is passed positionally as the first parameter of copy. A blank
            // or absent value keeps the parsed profile.
            val data = parseProfile(name, response, "data_outbound").let { parsed ->
                response.optString("server_id").takeIf { it.isNotBlank() }?.let(parsed::copy) ?: parsed
            }
            val stream = JSONObject(data.outbound).getJSONObject("streamSettings")
            require(
                stream.getString("network") == "ws" &&
                    stream.getString("security") == "tls"
            )
            return MeteredSession(
                data = data,
                control = parseProfile(name, response, "control_outbound"),
                controlHost = controlHost,
                controlPort = controlPort,
                // 64 hex characters decoded into 32 bytes
                ticket = ByteArray(32) { index ->
                    controlTicket.substring(index * 2, index * 2 + 2).toInt(16).toByte()
                },
            )
        }

        /**
         * Wraps one outbound and a remarks name into a config document that Profiles.parse can
         * read. single() throws unless exactly one profile results.
         */
        private fun parseProfile(name: String, response: JSONObject, key: String) =
            Profiles.parse(
                JSONObject()
                    .put("remarks", name)
                    .put("outbounds", JSONArray().put(response.getJSONObject(key)))
                    .toString()
            ).single()
    }
}
