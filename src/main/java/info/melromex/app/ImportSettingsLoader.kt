/*
 * Imports a settings string: parses it, stores it, reloads local state, calls done, then tells the
 * user to reconnect.
 */
package info.melromex.app

import info.melromex.app.data.SuiteRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportSettingsLoader(private val value: String, private val model: AppViewModel, private val done: () -> Unit) {
    /**
     * Only the vault write moves to Dispatchers.IO, and loadLocal runs after it completes.
     */
    suspend fun load() { val clean = SuiteRules.parseSettings(value); withContext(Dispatchers.IO) { ImportSettingsWriter(model, clean).write() }
        model.loadLocal()
        done()
        model.inform("Настройки перенесены. Для применения правил переподключите VPN.")
    }
}
