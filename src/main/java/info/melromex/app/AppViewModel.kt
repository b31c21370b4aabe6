/*
 * Holds the app's screen state in one MutableStateFlow and turns user actions into repository
 * calls, vault writes and intents to the tunnel service. loadLocal rebuilds the state from the
 * vault. The network loads refreshAccountInternal, refreshImport and useAccountAccessInternal then
 * update that state, in that order of dependence: the account's subscriptions decide which servers
 * are imported or whether metered access is used. A change of session goes through enterSession or
 * leaveSession, which reset the state and bump operationGeneration so that loads still running for
 * the old session are dropped. The top-level extension functions use the same internal members as
 * the class.
 */
package info.melromex.app

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.melromex.app.data.AccountCache
import info.melromex.app.data.AccountIdentity
import info.melromex.app.data.ApiException
import info.melromex.app.data.AuthLinks
import info.melromex.app.data.DeviceEnrollment
import info.melromex.app.data.DeviceLimitException
import info.melromex.app.data.EnrollmentResult
import info.melromex.app.data.ExperienceRules
import info.melromex.app.data.LocalHistory
import info.melromex.app.data.MeteredOffer
import info.melromex.app.data.MeteredSummary
import info.melromex.app.data.NetworkTools
import info.melromex.app.data.Personalization
import info.melromex.app.data.ProbeResult
import info.melromex.app.data.ProductRules
import info.melromex.app.data.Profile
import info.melromex.app.data.Repository
import info.melromex.app.data.RoutingConfig
import info.melromex.app.data.RoutingMode
import info.melromex.app.data.ServerHistory
import info.melromex.app.data.ServerProbe
import info.melromex.app.data.ServerRanking
import info.melromex.app.data.SuiteRules
import info.melromex.app.data.TrafficTotals
import info.melromex.app.data.saveSession
import info.melromex.app.platform.PushSupport
import info.melromex.app.vpn.MelromexService
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelStatus
import info.melromex.app.vpn.checkSession
import info.melromex.app.vpn.fetchMeteredOffer
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Applies the snapshot only while no newer operation has started and the profile is still imported.
private suspend inline fun AppViewModel.syncTunnelSelection(
    generation: Long,
    selectedId: String,
) {
    // The recent list is read as a JSON array of strings; a missing key gives an empty list.
    val (imported, recents) = withContext(Dispatchers.IO) {
        repo.imported() to repo.vault.get("recent.servers")?.let { encoded ->
            JSONArray(encoded).let { json -> List(json.length()) { json.getString(it) } }
        }.orEmpty()
    }
    // The generation is taken by the caller before launching. For example, if it captured 5 and
    // selectServer moved the counter to 6 while the disk was read, this snapshot is thrown away;
    // it is also dropped once the user is logged out.
    if (generation != operationGeneration || !mutable.value.loggedIn) return
    // The `!= false` test returns when there is no import, when the import has no profile list, or
    // when no profile has the id; it goes on only when the comparison is exactly false.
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
    // If topupUrl throws, open is never called and the failure reaches the surrounding action's
    // error handling.
    open(topupUrl(amount, method, gateway))
}

private suspend inline fun AppViewModel.verifyEmailFlow(text: String) {
    // A link without a verify token throws without a message, which safeMessage turns into the
    // generic "check your input" text.
    val token = AuthLinks.token(text, "verify") ?: throw IllegalArgumentException()
    cancelTelegram()
    repo.verifyEmail(token)
    // The tunnel is stopped before the imported servers are cleared, the same order enterSession
    // uses.
    getApplication<Application>().startService(
        Intent(getApplication<Application>(), MelromexService::class.java)
            .setAction("info.melromex.app.STOP"),
    )
    // Only the import and the Telegram fields are reset here; the other fields are filled in again
    // by loadLocal below.
    repo.clearImport()
    mutable.value = mutable.value.copy(
        imported = null,
        telegramWaiting = false,
        telegramIdentity = null,
    )
    loadLocal()
    recoverDeviceBinding()
    // The account is loaded before useAccountAccessInternal, which picks the servers from the
    // subscriptions and metered offer that this load sets.
    refreshAccountInternal()
    useAccountAccessInternal()
    closeAuthPanel()
}

private suspend inline fun AppViewModel.storeAccountSubscriptionId(value: Int) {
    // Stored as text; loadLocal and refreshAccountInternal read it back with toIntOrNull, so a
    // damaged value counts as no choice.
    repo.vault.put("account.subscription_id", value.toString())
}

/**
 * The app's state holder. Each user action runs through RunActionBlock, which sets busy while it
 * runs and turns failures into a message; results of loads that a newer operation (login, logout,
 * server choice) overtook are dropped by comparing operationGeneration.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo = Repository(application)
    internal val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Counter that session changes and server choices increment. Loads read it first and compare
     * again before writing, so a result that another operation has overtaken never reaches the
     * state.
     */
    internal var operationGeneration = 0L
    /**
     * leaveSession resets this to null so that news is looked up again for the next account.
     */
    internal var newsMarker: String? = null
    internal var newsFetchedAt = 0L
    /**
     * The last offer passed to applyOffer. useAccountAccessInternal and prepareConnect read it,
     * and leaveSession clears it.
     */
    private var meteredOffer: MeteredOffer? = null
    /**
     * Holds the single running refresh; refreshInBackground cancels and joins it before starting
     * the next one.
     */
    private var refreshJob: Job? = null
    /**
     * Replaced on each refreshNews call after the previous job is cancelled.
     */
    private var newsJob: Job? = null
    /**
     * The TV pairing poll loop; cancelTvPairing cancels it.
     */
    private var tvJob: Job? = null
    private val app get() = getApplication<Application>()

    // MainActivity acts on links and quick controls only once this first load has set initialized.
    init { runAction { loadLocal() } }

    private fun runAction(action: suspend () -> Unit) {
        // busy is set and the old message cleared synchronously, before the coroutine starts, so
        // the state already shows work in progress when the call returns.
        mutable.value = mutable.value.copy(busy = true, message = null)
        viewModelScope.launch { RunActionBlock(action, this@AppViewModel)() }
    }

    /**
     * The response body must be a JSON object; any other body throws JSONException, which
     * safeMessage reports with the generic failure text.
     */
    private suspend fun call(path: String, body: JSONObject? = null, method: String? = null, authorized: Boolean = true) =
        JSONObject(repo.api(path, body, authorized, method))

    private fun stopVpn() {
        app.startService(Intent(app, MelromexService::class.java).setAction("info.melromex.app.STOP"))
    }

    fun inform(message: String) {
        mutable.value = mutable.value.copy(message = message)
    }

    fun consumeMessage() {
        mutable.value = mutable.value.copy(message = null)
    }

    fun dismissMessage() = consumeMessage()

    // Only texts written for the user are shown; raw exception text may carry links or tokens.
    internal fun safeMessage(error: Throwable): String = when (error) {
        is ApiException, is DeviceLimitException -> error.message
        is NumberFormatException -> null
        is IllegalArgumentException, is IllegalStateException ->
            error.message?.takeUnless { it in setOf("Failed requirement.", "Check failed.", "Required value was null.") }
                ?: "Проверьте введённые данные"
        is IOException -> "Нет связи с сервером. Проверьте подключение к интернету"
        else -> null
    } ?: "Не удалось выполнить действие. Попробуйте позже"

    /**
     * The disk is read on the IO dispatcher, but the result is a function rather than a finished
     * state. It is applied to the state current at assignment time, so changes made while the
     * vault was read (such as a typed authEmail) are kept.
     */
    internal suspend fun loadLocal() {
        val update = withContext(Dispatchers.IO) {
            val loggedIn = repo.hasSession()
            val imported = runCatching { repo.imported() }.getOrNull()
            // The account cache is decoded against the current session marker, the same marker
            // that refreshAccountInternal encodes it with.
            val account = AccountCache.decode(repo.vault["account.cache"], repo.sessionMarker())
            // Damaged preferences or recent-server JSON fall back to empty values instead of
            // failing the load.
            val p = runCatching { JSONObject(repo.vault["preferences"] ?: "{}") }.getOrDefault(JSONObject())
            val recent = runCatching { JSONArray(repo.vault["recent.servers"] ?: "[]") }.getOrDefault(JSONArray())
            val subscriptionId = repo.vault["account.subscription_id"]?.toIntOrNull()
            // Any value other than "manual", including a missing key, means automatic server
            // choice.
            val manual = repo.vault["server.selection_mode"] == "manual"
            val meteredServer = repo.vault["metered.server"]
            // When "services" is present it is used even if it is empty; only a missing key
            // selects every service in RoutingConfig.
            return@withContext { s: AppState ->
                s.copy(
                    loggedIn = loggedIn, imported = imported, user = account?.user, balance = account?.balance,
                    subscriptions = account?.subscriptions.orEmpty(), accountUpdated = account?.updated,
                    displayName = AccountIdentity.title(account?.user),
                    authEmail = s.authEmail.ifBlank { AccountIdentity.email(account?.user).orEmpty() },
                    personal = p, mode = RoutingMode.fromPreference(p.optString("mode")),
                    services = if (p.has("services")) Personalization.strings(p, "services") else RoutingConfig.services.keys,
                    theme = p.optString("theme", "dark"), haptics = p.optBoolean("haptics", true),
                    // SetPreferredBlock stores "automatic" as an empty string.
                    preferredWifi = p.optString("wifi").ifBlank { null }, preferredMobile = p.optString("mobile").ifBlank { null },
                    favorites = Personalization.strings(p, "favorites"), biometric = p.optBoolean("biometric"),
                    reminders = p.optBoolean("notify_expiry", true),
                    recent = List(recent.length()) { recent.getString(it) }, activeSubscriptionId = subscriptionId,
                    automaticServer = !manual, selectedMeteredServer = meteredServer,
                )
            }
        }
        // Applied on the caller's thread after the IO block returns.
        mutable.value = update(mutable.value)
    }

    /**
     * A foreground resume also re-reads the disk; the subscription is refreshed without forcing
     * and the account is always refreshed.
     */
    fun onResume(foreground: Boolean = false) = refreshInBackground(foreground, false, true)

    /**
     * A manual refresh forces the subscription refresh but skips the disk reload.
     */
    fun refresh() = refreshInBackground(false, true, true)

    internal fun refreshInBackground(loadDisk: Boolean, forceSubscription: Boolean, refreshAccount: Boolean) {
        // refreshJob is replaced at once, so a third call made before the second starts cancels
        // the second and not the first.
        val previous = refreshJob
        refreshJob = viewModelScope.launch {
            // The cancelled refresh clears the flag in its finally, so it must end before this one sets it.
            previous?.cancelAndJoin()
            mutable.value = mutable.value.copy(refreshing = true)
            refreshInBackgroundBody(this@AppViewModel, loadDisk, forceSubscription, refreshAccount)
        }
    }

    internal suspend fun refreshImport(quiet: Boolean) {
        // The generation and the previous selection are both read before the network call, so the
        // comparison afterwards refers to the state at the time of the request.
        val generation = operationGeneration
        val previous = mutable.value.imported?.selectedId
        val imported = try {
            // With quiet=false every error reaches the caller; checkDeviceSlot relies on this to
            // see DeviceLimitException.
            repo.refreshSubscription()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!quiet) throw e
            // A background refresh keeps the stored servers; only the device limit is worth showing.
            if (e is DeviceLimitException) mutable.value = mutable.value.copy(featurePanel = "device-limit")
            return
        }
        if (generation != operationGeneration) return
        // serverRemoved is true only when a server was selected before and the refreshed import
        // has none selected. For example, if "a" was selected and the new profiles lack "a", the
        // flag is set; a first import with no earlier choice leaves it false.
        mutable.value = mutable.value.copy(imported = imported, serverRemoved = previous != null && imported?.selected == null)
    }

    /**
     * coroutineScope makes the five fetches children of this call: if one throws, the others are
     * cancelled and the error goes to the caller, so nothing partial is written.
     */
    internal suspend fun refreshAccountInternal(): Unit = coroutineScope {
        val generation = operationGeneration
        // Without a session marker there is no account to load.
        val marker = withContext(Dispatchers.IO) { repo.sessionMarker() } ?: return@coroutineScope
        val user = async { fetchUser() }
        val balance = async { fetchBalance() }
        val subscriptions = async { fetchSubscriptions() }
        val wallet = async { fetchWalletNumber() }
        val offer = async { fetchMeteredStatus() }
        // The wallet number is preferred as the account number; when the fetch gives null, the
        // public number derived from the user object is used instead.
        val account = user.await().put("account_number", wallet.await() ?: AccountIdentity.publicNumber(user.await()))
        val now = System.currentTimeMillis()
        // optInt returns 0 for a missing id, so entries without a positive id cannot be chosen.
        val ids = subscriptions.await().map { it.optInt("id") }.filter { it > 0 }
        val active = withContext(Dispatchers.IO) {
            // If the session marker changed during the fetches (a logout or another login), the
            // results belong to the old session and are neither cached nor shown.
            if (repo.sessionMarker() != marker) return@withContext null
            repo.vault.put("account.cache", AccountCache.encode(marker, account, balance.await(), subscriptions.await(), now))
            // The chosen subscription stays while the account still has it.
            (mutable.value.activeSubscriptionId ?: repo.vault["account.subscription_id"]?.toIntOrNull())
                ?.takeIf { it in ids } ?: ids.firstOrNull() ?: 0
        } ?: return@coroutineScope
        if (generation != operationGeneration) return@coroutineScope
        if (active > 0) withContext(Dispatchers.IO) { storeAccountSubscriptionId(active) }
        mutable.value = mutable.value.copy(
            loggedIn = true, user = account, balance = balance.await(), subscriptions = subscriptions.await(),
            accountUpdated = now, displayName = AccountIdentity.title(account), activeSubscriptionId = active.takeIf { it > 0 },
        )
        // A null offer leaves the earlier metered fields as they were.
        offer.await()?.let(::applyOffer)
    }

    /**
     * Stores the offer and copies it into the state. A chosen metered server survives only while
     * the offer still lists it, and the target falls back to the first listed server. For example,
     * if "x" was chosen and the offer lists ["y", "z"], the selection becomes null and the target
     * becomes "y". A null rate keeps the previous rate.
     */
    private fun applyOffer(offer: MeteredOffer) {
        meteredOffer = offer
        val s = mutable.value
        val selected = s.selectedMeteredServer?.takeIf { id -> offer.servers.any { it.id == id } }
        mutable.value = s.copy(
            meteredSubscriptionId = offer.subscriptionId, meteredTariffName = offer.name, meteredRate = offer.rate ?: s.meteredRate,
            meteredSubscriptionAvailable = offer.available, meteredBudgetSeconds = offer.seconds, meteredServers = offer.servers,
            welcomeBonusKopeks = offer.bonus, selectedMeteredServer = selected,
            meteredTargetServer = selected ?: offer.servers.firstOrNull()?.id,
        )
    }

    internal suspend fun useAccountAccessInternal() {
        val generation = operationGeneration
        val s = mutable.value
        // Metered access applies only when the current offer is metered; in that case the
        // subscription import below is skipped.
        val metered = meteredOffer?.takeIf { it.isMetered }?.subscriptionId
        // vpn/PresenceReporter and the metered ticket read these two keys.
        withContext(Dispatchers.IO) {
            repo.vault.put("device.metered_subscription_id", metered?.toString())
            // The server choice is written only for metered access, and it is taken from the state
            // as it stood before the IO switch.
            if (metered != null) repo.vault.put("metered.server", s.selectedMeteredServer)
        }
        mutable.value = mutable.value.copy(meteredAccess = metered != null)
        if (metered != null) return
        // optString renders a JSON null as the text "null", which is why that text counts as no
        // link.
        val link = s.subscriptions.firstOrNull { it.optInt("id") == s.activeSubscriptionId }
            ?.optString("subscription_url")?.takeIf { it.isNotBlank() && it != "null" } ?: return
        // A link that is already imported is not fetched again.
        if (link == s.imported?.url) return
        val imported = repo.importSubscription(link)
        // The import is stored by the repository in any case; only its display is skipped when
        // another operation has started in the meantime.
        if (generation == operationGeneration) mutable.value = mutable.value.copy(imported = imported)
    }

    internal suspend fun recoverDeviceBinding() {
        try {
            // Errors other than cancellation are ignored, so a failed binding recovery never stops
            // a login or verification.
            DeviceEnrollment(app, repo).recoverBinding()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The restore backup is seeded again on a later start.
        }
    }

    // Starts over on a new session: the old account's tunnel, servers and state go.
    private suspend fun enterSession() {
        // leaveSession bumps the generation before the account is fetched, so loads started for
        // the old session are dropped; the account is loaded before useAccountAccessInternal,
        // which needs its subscriptions.
        stopVpn()
        repo.clearImport()
        leaveSession()
        recoverDeviceBinding()
        refreshAccountInternal()
        useAccountAccessInternal()
    }

    private suspend fun leaveSession() {
        // Every load that started before this point loses its claim to write the state.
        operationGeneration++
        newsMarker = null
        meteredOffer = null
        // The state starts again from defaults, but busy is carried over so the action running
        // this stays marked busy, and initialized stays true so link handling keeps working.
        mutable.value = AppState(initialized = true, busy = mutable.value.busy)
        loadLocal()
    }

    suspend fun checkRemoteSession() {
        // On false the repository has already wiped the session and stopped the tunnel.
        if (!checkSession(repo) && mutable.value.loggedIn) leaveSession()
    }

    /**
     * Sums download and upload over every stored day through TrafficTotals.add; days without the
     * fields count as 0.
     */
    suspend fun refreshTraffic() {
        val total = withContext(Dispatchers.IO) {
            val days = LocalHistory(app).days()
            days.keys().asSequence().map { days.getJSONObject(it) }
                .fold(0L) { sum, day -> TrafficTotals.add(sum, TrafficTotals(day.optLong("down"), day.optLong("up")).total) }
        }
        mutable.value = mutable.value.copy(trafficTotal = total)
    }

    fun lockAccount() {
        mutable.value = mutable.value.copy(accountUnlocked = false)
    }

    fun unlockAccount() {
        mutable.value = mutable.value.copy(accountUnlocked = true)
    }

    fun setBiometric(enabled: Boolean) = runAction {
        // Whichever value is chosen, the account is left unlocked once the preference has been
        // saved.
        extraPreference("biometric", enabled)
        mutable.value = mutable.value.copy(accountUnlocked = true)
    }

    fun openAuthPanel(panel: String) {
        mutable.value = mutable.value.copy(authPanel = panel)
    }

    fun closeAuthPanel() {
        // The link token is cleared with the panel so that a later panel does not reuse it.
        mutable.value = mutable.value.copy(authPanel = null, authToken = "")
    }

    // Every opened link comes here; links that are not the cabinet's are ignored.
    fun handleAuthLink(link: String) {
        val parsed = AuthLinks.parse(link) ?: return
        // Any link kind other than verify or reset is treated as a TV approval ticket.
        mutable.value = when (parsed.kind) {
            "verify" -> mutable.value.copy(authPanel = "verify-link", authToken = parsed.token)
            "reset" -> mutable.value.copy(authPanel = "reset", authToken = parsed.token)
            else -> mutable.value.copy(tvApproval = JSONObject().put("ticket", parsed.token))
        }
    }

    fun login(email: String, password: String) = runAction {
        repo.login(email, password)
        // After the login succeeds, the old account's state is replaced; if the login throws,
        // nothing is reset.
        enterSession()
    }

    fun logout() = runAction {
        stopVpn()
        // The push token is unregistered while the session can still authorize it.
        PushSupport.unregister(app)
        try {
            repo.logout()
        } finally {
            withContext(Dispatchers.IO) { LogoutCleaner(this@AppViewModel).clean() }
            repo.clearImport()
            leaveSession()
        }
    }

    fun registerEmail(email: String, password: String, accepted: Set<String>) = runAction {
        val response = repo.registerEmail(email, password, accepted)
        // The code check that follows is authorized, so a returned session is kept.
        if (response.optString("access_token").isNotBlank()) {
            repo.saveSession(response)
            // The generation is bumped so that loads from before the new session are dropped, and
            // loadLocal then shows the session as logged in.
            operationGeneration++
            loadLocal()
        }
        // The trimmed email is kept so the verification panel can show where the code went.
        mutable.value = mutable.value.copy(authEmail = email.trim(), authPanel = "verify")
    }

    fun confirmVerificationCode(code: String) = runAction {
        // Only after the code is accepted are the account and its server access loaded again.
        repo.confirmVerificationCode(code)
        closeAuthPanel()
        refreshAccountInternal()
        useAccountAccessInternal()
        inform("Почта подтверждена")
    }

    fun resendVerificationCode() = runAction {
        repo.resendVerificationCode()
        inform("Код отправлен повторно")
    }

    fun verifyEmail(text: String) = runAction {
        // Bumped before the flow so that loads still running cannot overwrite the state the
        // verification sets up.
        operationGeneration++
        verifyEmailFlow(text)
    }

    fun forgotPassword(email: String) = runAction {
        repo.forgotPassword(email)
        // The email is remembered for the login form only once the server has accepted the
        // request.
        mutable.value = mutable.value.copy(authEmail = email.trim())
        inform("Ссылка для смены пароля отправлена на почту")
    }

    fun resetPassword(value: String, password: String) = runAction { resetPasswordBody(value, password) }

    suspend fun legalRequirement(): JSONObject = call("/native/legal/requirements", authorized = false)

    fun cancelTelegram() {
        mutable.value = mutable.value.copy(telegramWaiting = false, telegramIdentity = null)
    }

    /**
     * A null accepted means the first press of the home button; a non-null set carries the
     * documents the user agreed to and skips the checks that redirect to the login form.
     */
    fun automaticDevice(accepted: Set<String>? = null) = runAction {
        val enrollment = DeviceEnrollment(app, repo)
        // After a logout or a remote sign-out, or when the service allows no automatic devices,
        // the home button leads to the account's login form (with registration) instead of a new device account.
        if (accepted == null && (withContext(Dispatchers.IO) { repo.vault["device.auto_disabled"] } == "true" ||
                !enrollment.automaticEnrollmentEnabled())
        ) return@runAction openFeaturePanel("account")
        val result = try {
            enrollment.enroll(accepted)
        } catch (e: ApiException) {
            // A device registered before signs in to its account: the consent gives way to the login form.
            if (e.code == "device_already_registered") { mutable.value = mutable.value.copy(deviceStage = "idle"); openFeaturePanel("account") }
            throw e
        }
        when (result) {
            is EnrollmentResult.ConsentRequired ->
                mutable.value = mutable.value.copy(deviceStage = "consent", legalDocuments = result.documents)
            is EnrollmentResult.Ready -> {
                enterSession()
                // enterSession may already have set a bonus from the metered offer, so the larger
                // of the two is kept; for example 5000 from enrollment and 0 in the state gives
                // 5000.
                mutable.value = mutable.value.copy(welcomeBonusKopeks = maxOf(result.welcomeBonusKopeks, mutable.value.welcomeBonusKopeks))
            }
        }
    }

    /**
     * Returns false only on the device limit, after opening its panel; success and any other error
     * both allow connecting.
     */
    suspend fun checkDeviceSlot(): Boolean = try {
        refreshImport(false)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: DeviceLimitException) {
        mutable.value = mutable.value.copy(featurePanel = "device-limit")
        false
    } catch (_: Exception) {
        // Offline the tunnel may still connect with the stored servers.
        true
    }

    fun openFeaturePanel(panel: String?) {
        mutable.value = mutable.value.copy(featurePanel = panel)
    }

    fun closeFeaturePanel() = openFeaturePanel(null)

    fun prepareConnect(connect: () -> Unit, onPurged: () -> Unit) {
        val s = mutable.value
        // With metered access the offer's connection error decides the outcome; the subscription
        // checks below do not apply.
        if (s.meteredAccess) {
            when (val error = meteredOffer?.connectionError) {
                null -> connect()
                // An empty balance gets the top-up page; other reasons are only told.
                "Пополните баланс, чтобы подключить VPN" -> openFeaturePanel("empty-balance")
                else -> inform(error)
            }
            return
        }
        // Automatic choice is used only when there are profiles to probe.
        if (s.automaticServer && !s.imported?.profiles.isNullOrEmpty()) return autoSelectServer(connect, onPurged)
        if (s.imported?.selected == null) {
            // serverRemoved is set only when an import exists; with no import at all onPurged runs
            // without that flag.
            mutable.value = s.copy(serverRemoved = s.imported != null)
            return onPurged()
        }
        connect()
    }

    // Chooses among the metered servers or the subscription's, whichever the account uses.
    private suspend fun pick(id: String) {
        if (mutable.value.meteredAccess) {
            // A server dropped from the offer fails with this message, which safeMessage passes to
            // the user.
            require(mutable.value.meteredServers.any { it.id == id }) { "Сервер больше не доступен" }
            withContext(Dispatchers.IO) { repo.vault.put("metered.server", id) }
            mutable.value = mutable.value.copy(selectedMeteredServer = id, meteredTargetServer = id)
        } else {
            repo.select(id)
            // The import is read again so the state shows the new selection as stored by the
            // repository.
            mutable.value = mutable.value.copy(imported = withContext(Dispatchers.IO) { repo.imported() })
        }
    }

    fun selectServer(id: String, connect: () -> Unit) = runAction {
        // Loads started before the choice are made void.
        operationGeneration++
        pick(id)
        withContext(Dispatchers.IO) { SelectServerBlock(this@AppViewModel)() }
        // A manual choice turns automatic selection off and clears any removed-server notice.
        mutable.value = mutable.value.copy(automaticServer = false, serverRemoved = false)
        connect()
    }

    fun autoSelectServer(connect: () -> Unit, onPurged: () -> Unit = { inform("Серверы не отвечают. Выберите сервер вручную") }) = runAction {
        operationGeneration++
        withContext(Dispatchers.IO) { AutoSelectServerMarker(this@AppViewModel).mark() }
        mutable.value = mutable.value.copy(automaticServer = true)
        val s = mutable.value
        // Metered accounts probe the offer's servers; the others probe the imported profiles.
        val candidates = if (s.meteredAccess) s.meteredServers else s.imported?.profiles.orEmpty()
        val history = ServerHistory(app)
        val results = ServerProbe.measure(candidates, ConnectToBestServerProbe(TunnelRuntime))
        // Each probe counts as a success when it measured a time and as a failure when it did not.
        results.forEach { history.record(it.id, it.millis != null) }
        // The ranking gets the probe results, each candidate's history, the current server and
        // whether the tunnel is connected.
        val best = ServerRanking.choose(
            results, candidates.associate { it.id to history.get(it.id) }, emptyMap(),
            if (s.meteredAccess) s.meteredTargetServer else s.imported?.selectedId,
            TunnelRuntime.state.value.status == TunnelStatus.CONNECTED,
        )
        // The winner is probed once more just before the switch, so a server that went away meanwhile is not taken.
        val confirmed = best?.takeIf { b ->
            ServerProbe.measure(candidates.filter { it.id == b.id }, ConnectToBestServerBestProbe(TunnelRuntime)).any { it.millis != null }
        } ?: return@runAction onPurged()
        // pick stores the choice for whichever kind of access the account uses.
        pick(confirmed.id)
        connect()
    }

    fun syncTunnelSelection(profileId: String) {
        // A blank id never matches a profile and is ignored.
        if (profileId.isBlank()) return
        // Captured before launching, so any later operation voids this sync.
        val generation = operationGeneration
        viewModelScope.launch { syncTunnelSelection(generation, profileId) }
    }

    fun markProfileUsed(id: String, at: Long) {
        // The recent list is updated in memory first; the vault write and the refresh follow in
        // the background.
        val recent = Personalization.recent(mutable.value.recent, id)
        mutable.value = mutable.value.copy(recent = recent)
        val generation = operationGeneration
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.vault.put("recent.servers", JSONArray(recent).toString()) }
            refreshAfterConnectBody(this@AppViewModel, generation)
        }
    }

    suspend fun serverPings(profiles: List<Profile>): List<ProbeResult> = ServerProbe.measure(profiles, ServerPingProbe(TunnelRuntime))

    suspend fun refreshHourlyServers() {
        fetchMeteredStatus()?.let(::applyOffer)
    }

    suspend fun connectSession(billingId: UUID): MeteredSummary = meteredSummary(billingId)

    fun advanced(key: String, value: Any?) = runAction { AdvancedPreferenceUpdater(key, this, value).update() }

    internal suspend fun extraPreference(key: String, value: Any?) {
        withContext(Dispatchers.IO) {
            // A read-modify-write of the whole preferences object, followed by loadLocal so the
            // state shows the new value.
            val p = repo.vault["preferences"]?.let(::JSONObject) ?: JSONObject()
            repo.vault.put("preferences", p.put(key, value).toString())
        }
        loadLocal()
    }

    fun toggleFavorite(id: String) = runAction {
        // For example, favorites {a, b} with id a become [b], and with id c become [a, b, c].
        extraPreference("favorites", JSONArray((mutable.value.favorites.let { if (id in it) it - id else it + id }).toList()))
    }

    fun setPreferred(kind: String, id: String?) = runAction { SetPreferredBlock(kind, id, this)() }

    // "Напоминания о подписке" are the expiry notifications.
    fun setReminders(enabled: Boolean) = advanced("notify_expiry", enabled)

    fun setMode(mode: RoutingMode, services: Set<String> = mutable.value.services) =
        savePreferences(mutable.value.copy(mode = mode, services = services))

    fun setTheme(theme: String, haptics: Boolean = mutable.value.haptics) =
        savePreferences(mutable.value.copy(theme = theme, haptics = haptics))

    private fun savePreferences(updated: AppState) = runAction {
        withContext(Dispatchers.IO) { PreferenceSaver(this@AppViewModel, updated).save() }
        loadLocal()
    }

    fun savePreset(title: String, id: String? = null, server: String? = null) = runAction { SavePresetBlock(title, this, id, server)() }

    fun deletePreset(id: String) = runAction {
        // An unknown id leaves the list unchanged, but it is still written back.
        extraPreference("presets", JSONArray(Personalization.presets(mutable.value.personal).filterNot { it.id == id }.map { it.json() }))
    }

    fun setSplit(mode: String, packages: Set<String>, done: () -> Unit) = runAction { SetSplitBlock(mode, packages, this, done)() }

    fun importSettings(text: String, done: () -> Unit) = runAction { ImportSettingsLoader(text, this, done).load() }

    fun activatePreset(id: String, connect: () -> Unit) = runAction {
        // The preset's settings are saved and reloaded before the server check, so the server test
        // sees the current import.
        val preset = Personalization.presets(mutable.value.personal).firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Пресет не найден")
        withContext(Dispatchers.IO) { ActivatePresetSaver(this@AppViewModel, preset).save() }
        loadLocal()
        // The preset's server is taken only while the subscription still has it.
        preset.server?.takeIf { server -> mutable.value.imported?.profiles?.any { it.id == server } == true }?.let {
            // Bumped only when the preset changes the server.
            operationGeneration++
            pick(it)
            withContext(Dispatchers.IO) { SelectServerBlock(this@AppViewModel)() }
            mutable.value = mutable.value.copy(automaticServer = false)
        }
        connect()
    }

    suspend fun exportSettings(): String = withContext(Dispatchers.IO) {
        // Only the subset that SuiteRules.settings takes is exported, pretty-printed with an
        // indent of 2.
        SuiteRules.settings(JSONObject(repo.vault["preferences"] ?: "{}")).toString(2)
    }

    fun chooseSubscription(id: Int) {
        // Set at once so the screen shows the choice before the action below finishes;
        // useAccountAccessInternal reads this value.
        mutable.value = mutable.value.copy(activeSubscriptionId = id)
        // The servers follow the chosen subscription.
        runAction {
            withContext(Dispatchers.IO) { storeAccountSubscriptionId(id) }
            useAccountAccessInternal()
        }
    }

    suspend fun devices(id: Int): JSONObject = call("/subscription/devices?subscription_id=$id")

    suspend fun loadDevices(id: Int): JSONObject = devices(id)

    private fun devicePath(id: Int, hwid: String, action: String = "") =
        "/subscription/devices/${URLEncoder.encode(hwid, "UTF-8").replace("+", "%20")}$action?subscription_id=$id"

    fun removeDevice(id: Int, hwid: String, onDone: () -> Unit) = runAction { removeDeviceBody(hwid, id, onDone) }

    fun signOutDevice(id: Int, hwid: String, onDone: () -> Unit) = runAction {
        call(devicePath(id, hwid, "/sign-out"), JSONObject())
        onDone()
    }

    fun renameDevice(id: Int, hwid: String, name: String, onDone: () -> Unit) = runAction {
        call(devicePath(id, hwid), JSONObject().put("name", name), "PATCH")
        onDone()
    }

    /**
     * Without a chosen subscription the action fails with this message.
     */
    private fun chosenSubscription() = mutable.value.activeSubscriptionId ?: throw IllegalStateException("Добавьте подписку")

    fun signOutSubscription(onDone: () -> Unit) = runAction {
        call("/subscription/${chosenSubscription()}/detach", JSONObject())
        onDone()
    }

    fun deleteSubscription(onDone: () -> Unit) = runAction {
        call("/subscription/${chosenSubscription()}", method = "DELETE")
        onDone()
    }

    /**
     * Only the local binding is removed; no server call is made. The generation bump drops loads
     * that could bring the import back.
     */
    fun detachDeviceLocally(onDone: () -> Unit) {
        operationGeneration++
        stopVpn()
        viewModelScope.launch {
            repo.clearImport()
            withContext(Dispatchers.IO) { repo.vault.put("account.subscription_id", null) }
            mutable.value = mutable.value.copy(imported = null, activeSubscriptionId = null)
            onDone()
        }
    }

    suspend fun subscriptionLink(id: Int): String = call("/subscription/$id/link").getString("url")

    fun topup(amount: Long, method: String, option: String?, open: (String) -> Unit) = runAction {
        // Methods without options take none.
        topupOpen(open, amount, method, option.orEmpty())
    }

    internal suspend fun topupUrl(amount: Long, method: String, gateway: String): String =
        call("/balance/topup", JSONObject().put("amount_kopeks", amount).put("method", method).put("option", gateway.ifBlank { null }))
            .getString("payment_url")

    suspend fun paymentMethods(): List<JSONObject> =
        call("/balance/payment-methods").optJSONArray("methods")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    // The metered status names the usual payment amount; a method that takes it without options gives a ready link.
    fun quickTopup(open: (String) -> Unit, fallback: () -> Unit) = runAction {
        // A missing amount reads as 0; ProductRules.topupAmount then decides whether each method
        // can take the amount.
        val amount = call("/native/metered/status").optLong("payment_amount_kopeks")
        val link = paymentMethods().firstNotNullOfOrNull { method ->
            if ((method.optJSONArray("options")?.length() ?: 0) > 0) return@firstNotNullOfOrNull null
            // A missing maximum is read as Long.MAX_VALUE, so the method then has no upper limit.
            ProductRules.topupAmount(amount, method.optLong("min_amount_kopeks"), method.optLong("max_amount_kopeks", Long.MAX_VALUE))
                ?.let { topupUrl(it, method.getString("id"), "") }
        }
        // The first method that gives a link wins; when none does, the caller's fallback runs.
        if (link != null) open(link) else fallback()
    }

    suspend fun tariffs(): List<JSONObject> =
        call("/subscription/tariffs").optJSONArray("tariffs")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    fun buyTariff(tariffId: Int, periodDays: Int, checkoutId: String, quote: JSONObject, onMissing: ((Long) -> Unit)?, onDone: () -> Unit) =
        runAction { purchaseTariff(tariffId, periodDays, checkoutId, quote, onMissing, onDone) }

    suspend fun sessionForTransaction(id: Long): JSONObject = call("/native/metered/transactions/$id/session")

    internal suspend fun readMeteredOffer(): MeteredOffer = fetchMeteredOffer(repo)

    suspend fun meteredSummary(billingId: UUID): MeteredSummary =
        call("/native/metered/sessions/$billingId").let { MeteredSummary(it.getLong("verified_seconds"), it.getLong("charged_kopeks")) }

    suspend fun rewardVisit(): JSONObject = call("/native/rewards/visit", JSONObject())

    suspend fun rewardState(): JSONObject = call("/native/rewards/state")

    suspend fun rewardSpin(): JSONObject = call("/native/rewards/spin", JSONObject())

    suspend fun rewardCard(choice: Int, requestId: String): JSONObject =
        call("/native/rewards/card", JSONObject().put("choice", choice).put("request_id", requestId))

    suspend fun rewardClaim(id: Int): JSONObject = call("/native/rewards/claim", JSONObject().put("offer_id", id))

    suspend fun rewardHistory(): JSONObject = call("/native/rewards/history")

    suspend fun activatePromo(code: String): JSONObject = call("/native/promo/activate", JSONObject().put("code", code.trim()))

    // Without a body this reads, with one it submits (a vote).
    suspend fun expansion(path: String, body: JSONObject? = null): JSONObject = call("/native/expansion/$path", body)

    suspend fun refreshSupport() {
        if (!mutable.value.loggedIn) return
        // Read first: a copy taken before the call would put back whatever changed meanwhile.
        val unread = call("/native/support/tickets").optInt("unread_total")
        mutable.value = mutable.value.copy(supportUnread = unread)
    }

    // One page of tickets, newest first; the cursor is the number already shown.
    suspend fun supportTickets(cursor: Int): JSONObject = call("/native/support/tickets?cursor=$cursor")

    // The newest messages of a ticket, or those before a message id.
    suspend fun supportMessages(id: Int, before: Long? = null): JSONObject =
        call("/native/support/tickets/$id/messages" + (before?.let { "?before=$it" } ?: ""))

    suspend fun createSupportTicket(text: String, key: String): JSONObject =
        call("/native/support/tickets", JSONObject().put("text", text).put("idempotency_key", key))

    suspend fun sendSupport(id: Int, text: String, key: String) {
        call("/native/support/tickets/$id/messages", JSONObject().put("text", text).put("idempotency_key", key))
    }

    suspend fun readSupport(id: Int, messageId: Long) {
        call("/native/support/tickets/$id/read", JSONObject().put("message_id", messageId))
        refreshSupport()
    }

    suspend fun supportSettings(id: Int, title: String, closed: Boolean, notify: Boolean) {
        call("/native/support/tickets/$id", JSONObject().put("title", title).put("closed", closed).put("notify", notify), "PATCH")
    }

    suspend fun deleteTicket(id: Int) {
        call("/native/support/tickets/$id", method = "DELETE")
    }

    fun refreshNews(force: Boolean = false) {
        // Without a positive user id there is nothing to load; the previous job is cancelled only
        // when a new one starts.
        val userId = mutable.value.user?.optInt("id")?.takeIf { it > 0 } ?: return
        newsJob?.cancel()
        newsJob = viewModelScope.launch { refreshNewsBody(force, userId) }
    }

    // Opening an article marks it read; the read set is kept per user, as RefreshNewsBody reads it.
    suspend fun newsArticle(item: JSONObject): JSONObject {
        val article = call("/native/news/${item.getInt("id")}")
        // The read set is updated only after the article has loaded, so a failed fetch marks
        // nothing read.
        val read = mutable.value.newsRead + ExperienceRules.newsKey(item)
        mutable.value = mutable.value.copy(newsRead = read)
        // The read set is saved only while a user with a positive id is known.
        mutable.value.user?.optInt("id")?.takeIf { it > 0 }?.let { userId ->
            withContext(Dispatchers.IO) { repo.vault.put("news.read.$userId", JSONArray(read.toList()).toString()) }
        }
        return article
    }

    // This device shows a code; another device signed in to the account approves it.
    fun startTvPairing() {
        // A new code replaces the old one: its ticket is cancelled on the server too.
        cancelTvPairing()
        tvJob = viewModelScope.launch {
            try {
                // Pairing runs without authorization, since this device has no session yet.
                val request = call("/native/tv/start", JSONObject(), authorized = false)
                mutable.value = mutable.value.copy(tvRequest = request)
                // The ticket is encoded for the status query string.
                val ticket = URLEncoder.encode(request.getString("ticket"), "UTF-8")
                while (true) {
                    // The status is polled every two seconds while it is pending.
                    delay(2_000)
                    val status = call("/native/tv/status?ticket=$ticket", authorized = false)
                    if (status.optString("status") == "pending") continue
                    // An expired or cancelled code stays on screen as expired until a new one is asked for.
                    if (status.optString("status") != "approved") break
                    mutable.value = mutable.value.copy(tvRequest = null)
                    // The request is cleared from screen first; finishing waits until the state
                    // passes TvPairingBusyCheck.
                    state.first { TvPairingBusyCheck()(it) }
                    // Loads from before the pairing are made void before the new session is
                    // finished.
                    operationGeneration++
                    runAction { finishTvPairing(this@AppViewModel, status.getJSONObject("auth")) }
                    break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors other than cancellation end the loop and are shown as a safe message.
                inform(safeMessage(e))
            }
        }
    }

    fun cancelTvPairing() {
        tvJob?.cancel()
        // The ticket is read before the state is cleared; a failed cancel call is ignored.
        val ticket = mutable.value.tvRequest?.optString("ticket")
        mutable.value = mutable.value.copy(tvRequest = null)
        if (!ticket.isNullOrBlank()) viewModelScope.launch {
            runCatching { call("/native/tv/cancel", JSONObject().put("ticket", ticket), authorized = false) }
        }
    }

    fun inspectTv(code: String) = runAction {
        val approval = call("/native/tv/inspect", JSONObject().put("code", code))
        mutable.value = mutable.value.copy(tvApproval = approval)
    }

    fun approveTv() = runAction {
        // Without a pending approval there is nothing to approve.
        val ticket = mutable.value.tvApproval?.optString("ticket") ?: return@runAction
        call("/native/tv/approve", JSONObject().put("ticket", ticket))
        mutable.value = mutable.value.copy(tvApproval = null)
        inform("Устройство подключено")
    }

    fun dismissTvApproval() {
        mutable.value = mutable.value.copy(tvApproval = null)
    }

    // Network, cabinet and the chosen server's TCP port only: no keys, passwords or links.
    suspend fun diagnostics(): String {
        val s = mutable.value
        // The server is the metered target or the subscription's selected profile, depending on
        // the account's access.
        val server = if (s.meteredAccess) s.meteredServers.find { it.id == s.meteredTargetServer } else s.imported?.selected
        val network = NetworkTools.compatibility(app, null)
        val cabinet = try {
            // The unauthorized legal endpoint serves as a reachability check for the cabinet.
            repo.api("/native/legal/requirements", authorized = false)
            "доступен"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "недоступен (${safeMessage(e)})"
        }
        // Without a server no probe runs; a probe that measured no time reads as not responding.
        val tcp = server?.let { ServerProbe.measure(listOf(it), DiagnosticsProbe(TunnelRuntime)).firstOrNull()?.millis }
        fun yes(key: String) = if (network.optBoolean(key)) "да" else "нет"
        return listOf(
            "Сеть: ${yes("network")}",
            "Интернет подтверждён: ${yes("validated")}",
            "Страница входа в сеть: ${yes("portal")}",
            "Кабинет: $cabinet",
            "TCP-порт сервера: " + when {
                server == null -> "сервер не выбран"
                tcp == null -> "не отвечает"
                else -> "$tcp мс"
            },
            "VPN: " + when (network.opt("vpn")) {
                true -> "проверка пройдена"
                false -> "проверка не пройдена"
                else -> "не подключён"
            },
        ).joinToString("\n")
    }
}
