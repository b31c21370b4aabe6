/*
 * Applies one advanced preference change: checks the key against a fixed allow-list, hands key and
 * value to the view model, then reschedules Wi-Fi protection and push work.
 */
package info.melromex.app

import android.app.Application
import info.melromex.app.platform.PushSupport
import info.melromex.app.platform.WifiProtection

/** Расширенные настройки (clean_dns, stealth, уведомления и др.). */
class AdvancedPreferenceUpdater(private val key: String, private val model: AppViewModel, private val value: Any?) {
    suspend fun update() {
        // Any key outside this set throws IllegalArgumentException before extraPreference runs or
        // anything is scheduled.
        require(key in setOf("clean_dns", "stealth", "split", "packages", "auto_wifi", "trusted_wifi",
            "animations", "notify_news", "notify_maintenance", "notify_payments", "notify_updates", "notify_expiry", "notify_support",
            "home_cards", "home_compact", "accent", "onboarding_done"))
        model.extraPreference(key, value)
        WifiProtection.schedule(model.getApplication<Application>())
        PushSupport.schedule(model.getApplication<Application>())
    }
}
