/*
 * Updates the split mode and package list inside the stored preferences JSON.
 */
package info.melromex.app

import org.json.JSONArray
import org.json.JSONObject

internal class SetSplitIoBlock(
    private val model: AppViewModel,
    private val mode: String,
    private val packages: Set<String>
) {
    operator fun invoke() {
        // Missing preferences start from an empty object, and other existing keys are kept when
        // the object is rewritten.
        val current = model.repo.vault.get("preferences")?.let(::JSONObject) ?: JSONObject()
        current.put("split", mode).put("packages", JSONArray(packages.toList()))
        model.repo.vault.put("preferences", current.toString())
    }
}
