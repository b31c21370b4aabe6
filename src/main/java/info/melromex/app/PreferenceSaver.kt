/*
 * Writes mode, services, theme and haptics from the given AppState into the stored preferences
 * JSON, keeping all other keys; a missing record starts as an empty object.
 */
package info.melromex.app

import org.json.JSONArray
import org.json.JSONObject

class PreferenceSaver(private val model: AppViewModel, private val updated: AppState) {
    fun save() {
        model.repo.vault.put("preferences", (model.repo.vault.get("preferences").let { if (it != null) JSONObject(it) else JSONObject() })
            .put("mode", updated.mode.name).put("services", JSONArray(updated.services.toList()))
            .put("theme", updated.theme).put("haptics", updated.haptics).toString())
    }
}
