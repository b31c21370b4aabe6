/*
 * Writes the chosen preset's mode, services, split flag and packages into the stored preferences
 * JSON, keeping every other key already there.
 */
package info.melromex.app

import info.melromex.app.data.ConnectionPreset
import org.json.JSONArray
import org.json.JSONObject

/** Сохраняет пресет как выбранный. */
class ActivatePresetSaver(private val model: AppViewModel, private val preset: ConnectionPreset) {
    fun save() {
        val old = model.repo.vault.get("preferences")
        // A missing record starts as an empty object, and put overwrites only these four keys.
        val p = (if (old != null) JSONObject(old) else JSONObject())
            .put("mode", preset.mode.name)
            .put("services", JSONArray(preset.services.toList()))
            .put("split", preset.split)
            .put("packages", JSONArray(preset.packages.toList()))
          .toString()
        model.repo.vault.put("preferences", p)
    }
}
