/*
 * Describes a saved connection setup and writes it out as a JSON object.
 */
package info.melromex.app.data

import org.json.JSONArray
import org.json.JSONObject

data class ConnectionPreset(
    val id: String,
    val title: String,
    val server: String?,
    val mode: RoutingMode,
    val services: Set<String>,
    val split: String,
    val packages: Set<String>,
) {
    /**
     * A null server is written as JSONObject.NULL, so the key is always present. The mode is
     * stored by its enum name, and both sets become arrays in their iteration order.
     */
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("server", server ?: JSONObject.NULL)
            .put("mode", mode.name)
            .put("services", JSONArray(services.toList()))
            .put("split", split)
            .put("packages", JSONArray(packages.toList()))
}
