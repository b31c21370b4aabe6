/*
 * Holds imported profiles and resolves the selected one by matching selectedId to a profile id.
 */
package info.melromex.app.data

data class Imported(val url: String, val profiles: List<Profile>, val selectedId: String?, val updated: Long, val expiry: Long?, val routingHeader: String? = null) {
    val selected: Profile? get() = profiles.find { it.id == selectedId }
}
