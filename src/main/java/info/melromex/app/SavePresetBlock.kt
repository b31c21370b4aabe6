/*
 * Builds a connection preset from the current mode, services and personal settings, then stores
 * the updated preset list as a JSON array preference.
 */
package info.melromex.app

import info.melromex.app.data.ConnectionPreset
import info.melromex.app.data.Personalization

import java.util.UUID

import org.json.JSONArray

internal class SavePresetBlock(
    private val title: String,
    private val model: AppViewModel,
    private val id: String?,
    private val server: String?
) {
    suspend operator fun invoke() {
        require(title.trim().length in 1..40)
        val state = model.mutable.value
        val preset = ConnectionPreset(
            id ?: UUID.randomUUID().toString(),
            title.trim(),
            server,
            state.mode,
            state.services,
            Personalization.split(state.personal),
            Personalization.strings(state.personal, "packages")
        )
        // A preset with the same id is dropped and the new one is appended, so editing keeps the
        // count while adding grows it by one.
        val presets = Personalization.presets(state.personal).filterNot { it.id == preset.id } + preset
        require(presets.size <= 20)
        model.extraPreference("presets", JSONArray(presets.map { it.json() }))
    }
}
