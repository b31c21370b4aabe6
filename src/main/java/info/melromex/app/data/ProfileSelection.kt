/*
 * Keeps the previous profile id only while it is still listed, else null.
 */
package info.melromex.app.data

object ProfileSelection {
    fun reconcile(previousId: String?, profiles: List<Profile>): String? =
        previousId?.let { id -> profiles.find { it.id == id }?.id }
}
