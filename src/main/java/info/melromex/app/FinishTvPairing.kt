/*
 * Completes a TV pairing by stopping the VPN service, saving the returned session, wiping the
 * previous account's state, then reloading and refreshing the account.
 */
package info.melromex.app

import android.app.Application
import android.content.Intent
import info.melromex.app.data.saveSession
import info.melromex.app.vpn.MelromexService
import org.json.JSONObject

internal suspend fun finishTvPairing(model: AppViewModel, auth: JSONObject) {
        model.cancelTelegram()
        // Sends the stop action before the session is replaced.
        model.getApplication<Application>().startService(Intent(model.getApplication<Application>(), MelromexService::class.java).setAction("info.melromex.app.STOP"))
        model.repo.saveSession(auth)
        model.repo.clearImport()
        // Clears the previous user's data so it never shows under the new session.
        model.mutable.value = model.mutable.value.copy(message = null, tvRequest = null, user = null, balance = null, subscriptions = emptyList())
        model.loadLocal()
        // These run only after loadLocal has read the saved session.
        model.recoverDeviceBinding(); model.refreshAccountInternal(); model.useAccountAccessInternal()
    }
