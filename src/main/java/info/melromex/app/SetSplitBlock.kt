/*
 * Validates a split mode, writes it on the IO dispatcher, reloads local state, then calls done.
 */
package info.melromex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SetSplitBlock(
    private val mode: String,
    private val packages: Set<String>,
    private val model: AppViewModel,
    private val done: () -> Unit
) {
    suspend operator fun invoke() {
        require(mode in setOf("all", "include", "exclude"))
        // Include needs at least one package, while all and exclude accept an empty set.
        require(mode != "include" || packages.isNotEmpty())
        withContext(Dispatchers.IO) { SetSplitIoBlock(model, mode, packages)() }
        model.loadLocal()
        done()
    }
}
