/*
 * Records in the vault that the server was chosen manually.
 */
package info.melromex.app

internal class SelectServerBlock(private val model: AppViewModel) {
    operator fun invoke() {
        model.repo.vault.put("server.selection_mode", "manual")
    }
}
