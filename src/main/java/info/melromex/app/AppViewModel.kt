package info.melromex.app

import android.app.Application
import android.content.Intent
import info.melromex.app.data.AuthLinks
import info.melromex.app.vpn.MelromexService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Applies the snapshot only while no newer operation has started and the profile is still imported.
private suspend inline fun AppViewModel.syncTunnelSelection(
    generation: Long,
    selectedId: String,
) {
    val (imported, recents) = withContext(Dispatchers.IO) {
        // An absent recent list becomes empty rather than null.
        repo.imported() to repo.vault.get("recent.servers")?.let { encoded ->
            JSONArray(encoded).let { json -> List(json.length()) { json.getString(it) } }
        }.orEmpty()
    }
    // Drops the loaded data if another operation began or the user logged out during the IO read.
    if (generation != operationGeneration || !mutable.value.loggedIn) return
    // A null import also returns here, so state changes only when the selected profile is still
    // among the imported ones.
    if (imported?.profiles?.none { it.id == selectedId } != false) return
    mutable.value = mutable.value.copy(
        recent = recents,
        imported = imported,
    )
}

private suspend inline fun AppViewModel.topupOpen(
    open: (String) -> Unit,
    amount: Long,
    method: String,
    gateway: String,
) {
    open(topupUrl(amount, method, gateway))
}

private suspend inline fun AppViewModel.verifyEmailFlow(text: String) {
    // Throws before any state changes when the text holds no verify token.
    val token = AuthLinks.token(text, "verify") ?: throw IllegalArgumentException()
    cancelTelegram()
    repo.verifyEmail(token)
    getApplication<Application>().startService(
        Intent(getApplication<Application>(), MelromexService::class.java)
            .setAction("info.melromex.app.STOP"),
    )
    repo.clearImport()
    mutable.value = mutable.value.copy(
        imported = null,
        telegramStartUrl = null,
        profiles = emptyList(),
        selectedId = null,
        telegramPoll = null,
    )
    loadLocal()
    recoverDeviceBinding()
    refreshAccountInternal()
    useAccountAccessInternal()
    closeAuthPanel()
}

private suspend inline fun AppViewModel.storeAccountSubscriptionId(value: Int) {
    repo.vault.put("account.subscription_id", value.toString())
}
