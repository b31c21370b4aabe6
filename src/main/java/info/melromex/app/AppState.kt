/*
 * Holds the app's whole state as one immutable value, with account, subscription, news, routing,
 * device pairing, settings and metered-access fields side by side. Updates are made with the data
 * class's copy(), so every field not named there keeps its previous value. The defaults describe a
 * fresh state that is not yet initialized, with busy already set.
 */
package info.melromex.app

import info.melromex.app.data.Imported
import info.melromex.app.data.Profile
import info.melromex.app.data.RoutingConfig
import info.melromex.app.data.RoutingMode
import org.json.JSONObject

/**
 * copy() is shallow, so JSONObject and collection instances are shared between the old and new
 * state, and mutating personal in place changes both. Generated equality compares JSONObject
 * fields by reference, because JSONObject does not override equals. services defaults to every key
 * of RoutingConfig.services, and the default JSONObject() is built anew for each construction.
 */
data class AppState(
    val telegramIdentity: JSONObject? = null,
    val telegramAuthenticated: Boolean = false,
    val personal: JSONObject = JSONObject(),
    val recent: List<String> = emptyList(),
    val supportUnread: Int = 0,
    val featurePanel: String? = null,
    val news: List<JSONObject> = emptyList(),
    val newsRead: Set<String> = emptySet(),
    val newsLoading: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val preferredWifi: String? = null,
    val preferredMobile: String? = null,
    val biometric: Boolean = false,
    val accountUnlocked: Boolean = false,
    val reminders: Boolean = true,
    val initialized: Boolean = false,
    val imported: Imported? = null,
    val busy: Boolean = true,
    val message: String? = null,
    val refreshing: Boolean = false,
    val accountUpdated: Long? = null,
    val mode: RoutingMode = RoutingMode.SMART,
    val services: Set<String> = RoutingConfig.services.keys,
    val theme: String = "dark",
    val haptics: Boolean = true,
    val loggedIn: Boolean = false,
    val user: JSONObject? = null,
    val subscriptions: List<JSONObject> = emptyList(),
    val balance: Long? = null,
    val activeSubscriptionId: Int? = null,
    val accountTraffic: Long? = null,
    val displayName: String = "",
    val trafficTotal: Long = 0,
    val serverRemoved: Boolean = false,
    val telegramWaiting: Boolean = false,
    val authPanel: String? = null,
    val authToken: String = "",
    val authEmail: String = "",
    val tvRequest: JSONObject? = null,
    val tvApproval: JSONObject? = null,
    val deviceStage: String = "idle",
    val legalDocuments: List<String> = emptyList(),
    val automaticServer: Boolean = true,
    val meteredAccess: Boolean = false,
    val meteredServers: List<Profile> = emptyList(),
    val meteredBudgetSeconds: Long? = null,
    val meteredRate: Long = 100,
    val meteredSubscriptionId: Int? = null,
    val meteredTariffName: String? = null,
    val meteredSubscriptionAvailable: Boolean? = null,
    val selectedMeteredServer: String? = null,
    val meteredTargetServer: String? = null,
    val welcomeBonusKopeks: Int = 0,
)
