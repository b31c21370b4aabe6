/*
 * Merges imported JSON into the stored preferences object: each imported key overwrites its stored
 * value, and stored keys absent from the import remain.
 */
package info.melromex.app

import org.json.JSONObject

class ImportSettingsWriter(private val model: AppViewModel, private val clean: JSONObject) {
    fun write() {
        val old = model.repo.vault.get("preferences")
        // With no stored record, the result holds only the imported keys.
        val p = if (old != null) JSONObject(old) else JSONObject()
        val keys = clean.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Служебные поля файла экспорта в настройки не переносятся.
            if (key != "format" && key != "version") p.put(key, clean.get(key))
        }
        model.repo.vault.put("preferences", p.toString())
    }
}
