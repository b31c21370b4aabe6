/*
 * Stores the preferred profile id for wifi or mobile; a given id must match an imported profile,
 * and null stores an empty string.
 */
package info.melromex.app

internal class SetPreferredBlock(
    private val kind: String,
    private val id: String?,
    private val model: AppViewModel
) {
    suspend operator fun invoke() {
        require(kind in listOf("wifi", "mobile"))
        if (id != null) require(model.mutable.value.imported?.profiles?.any { it.id == id } == true)
        model.extraPreference(kind, id.orEmpty())
    }
}
