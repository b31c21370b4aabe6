/*
 * Writes null to the stored subscription id and metered server keys.
 */
package info.melromex.app

class LogoutCleaner(private val model: AppViewModel) {
    fun clean() {
        model.repo.vault.put("account.subscription_id", null)
        model.repo.vault.put("metered.server", null)
    }
}
