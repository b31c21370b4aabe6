/*
 * Hosts the Compose UI and connects it to Android for device authentication, notification and VPN
 * permission requests, starting and stopping the tunnel service, handling incoming intents and
 * opening external links. A connect request runs through connect, an optional device-slot check,
 * connectAfterSlot, the notification permission, requestVpnPermission and then startTunnel. The
 * connectionRequested and requestedProfile flags carry the request across these asynchronous
 * system dialogs and are saved across activity recreation. Authentication stores one pending
 * callback, tries BiometricPrompt where available and falls back to the device-credential screen;
 * finishAuthentication ends every path.
 */
package info.melromex.app

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import info.melromex.app.platform.QuickControls
import info.melromex.app.platform.WifiProtection
import info.melromex.app.ui.MelromexApp
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelStatus
import info.melromex.app.vpn.MelromexService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()
    /**
     * True from a connect request until the tunnel starts, VPN permission is refused, or
     * disconnect runs; the permission callbacks check it so a late result after disconnect starts
     * nothing.
     */
    private var connectionRequested = false
    /**
     * Holds the running device-slot check; connect and disconnect cancel it so only the most
     * recent request can reach connectAfterSlot.
     */
    private var pendingConnectJob: Job? = null
    private var requestedProfile: String? = null
    /**
     * Non-null while an authentication is in progress; authenticate ignores new calls until
     * finishAuthentication clears it.
     */
    private var authentication: ((Boolean) -> Unit)? = null
    private var authenticationSignal: CancellationSignal? = null
    /**
     * Set once the device-credential screen takes over, so a biometric error reported after that
     * switch does not end the authentication as failed.
     */
    private var credentialFallback = false

    /**
     * Only RESULT_OK from the credential screen counts as success; backing out or any other result
     * code fails the authentication.
     */
    private val credentialResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finishAuthentication(it.resultCode == RESULT_OK)
    }

    /**
     * Clears all authentication state before invoking the callback, so the callback may start a
     * new authentication without hitting the guard in authenticate; a second call finds no
     * callback and does nothing.
     */
    private fun finishAuthentication(success: Boolean) {
        val callback = authentication
        authentication = null
        authenticationSignal = null
        credentialFallback = false
        callback?.invoke(success)
    }

    /**
     * Switches to the system PIN, pattern or password screen; a null intent from KeyguardManager
     * fails the authentication at once.
     */
    private fun credentialAuthentication() {
        credentialFallback = true
        val intent = getSystemService(KeyguardManager::class.java)
            .createConfirmDeviceCredentialIntent("APP.EXAMPLE", "Подтвердите доступ к аккаунту")
        if (intent != null) {
            credentialResult.launch(intent)
        } else {
            finishAuthentication(false)
        }
    }

    /**
     * Only one authentication runs at a time; a call made while another is pending is dropped and
     * its callback is never invoked.
     */
    private fun authenticate(callback: (Boolean) -> Unit) {
        if (authentication != null) return
        // Without a secure lock screen neither path can succeed, so the caller gets false and no
        // pending state is stored.
        if (!getSystemService(KeyguardManager::class.java).isDeviceSecure) {
            model.inform("Сначала настройте PIN или биометрию в Android")
            callback(false)
            return
        }
        authentication = callback
        credentialFallback = false
        // BiometricPrompt needs API 28; older devices go straight to the credential screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val signal = CancellationSignal()
                authenticationSignal = signal
                BiometricPrompt.Builder(this)
                    .setTitle("APP.EXAMPLE")
                    .setSubtitle("Доступ к аккаунту")
                    .setNegativeButton("Использовать PIN", mainExecutor) { _, _ -> credentialAuthentication() }
                    .build()
                    .authenticate(signal, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            finishAuthentication(true)
                        }

                        override fun onAuthenticationError(code: Int, message: CharSequence) {
                            if (credentialFallback) return
                            // These three codes mean biometrics can't be used on this device, so
                            // the credential screen is offered instead; any other error, such as
                            // the user cancelling, fails the authentication.
                            if (code in setOf(
                                    BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                                    BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
                                    BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                                )
                            ) {
                                credentialAuthentication()
                            } else {
                                finishAuthentication(false)
                            }
                        }
                    })
                return
            } catch (_: Exception) {
                credentialAuthentication()
                return
            }
        }
        credentialAuthentication()
    }

    /**
     * Continues to the VPN step whether notifications were granted or denied, but only while a
     * connection is still requested.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (connectionRequested) requestVpnPermission()
    }
    /**
     * A refused VPN permission drops the pending request, so a later result cannot start the
     * tunnel with a stale profile.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!connectionRequested) return@registerForActivityResult
        if (it.resultCode == RESULT_OK) startTunnel() else {
            connectionRequested = false
            requestedProfile = null
            model.inform("Android не предоставил разрешение на VPN")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshRecentTaskIcon()
        // Restoring the pending request lets a VPN permission result delivered to a recreated
        // activity still start the tunnel.
        connectionRequested = savedInstanceState?.getBoolean("melromex.connect.pending") == true
        requestedProfile = savedInstanceState?.getString("melromex.connect.profile")
        enableEdgeToEdge()
        setContent { MelromexApp(model, ::connect, ::disconnect, ::openUrl, ::authenticate) }
        // Incoming links are handled only on a fresh start, so recreation does not replay the
        // launch intent's action.
        if (savedInstanceState == null) {
            receiveLink(intent)
        }
    }

    private fun refreshRecentTaskIcon() {
        // Publish the app's current label and icon to its recents entry.
        val icon = applicationInfo.icon
        val label = applicationInfo.loadLabel(packageManager).toString()
        val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityManager.TaskDescription.Builder().setLabel(label).setIcon(icon).build()
        } else {
            @Suppress("DEPRECATION")
            ContextCompat.getDrawable(this, icon)?.let {
                // Icon edge in pixels, for example 48 × 2.75 density = 132; coerceAtLeast(1) keeps
                // the bitmap size above zero.
                val size = (48 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
                ActivityManager.TaskDescription(label, it.toBitmap(size, size))
            }
        } ?: return
        @Suppress("DEPRECATION")
        setTaskDescription(description)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        receiveLink(intent)
    }

    private fun receiveLink(intent: Intent?) {
        intent ?: return
        lifecycleScope.launch {
            // Suspends until state is initialized and not busy, so intent actions run against
            // loaded account and profile data.
            model.state.first { it.initialized && !it.busy }
            if (intent.action in setOf("info.melromex.app.TOGGLE", "info.melromex.app.CONNECT") &&
                QuickControls.trusted(this@MainActivity, intent)
            ) {
                // While connected or starting, TOGGLE disconnects and CONNECT does nothing;
                // otherwise both go through prepareConnect, passing a handler that asks the user
                // to pick a server.
                if (TunnelRuntime.state.value.status in setOf(TunnelStatus.CONNECTED, TunnelStatus.STARTING)) {
                    if (intent.action == "info.melromex.app.TOGGLE") disconnect()
                } else {
                    model.prepareConnect(::connect) {
                        model.inform("Выберите сервер на главной странице")
                    }
                }
            }
            // FASTEST and LOCATION are honoured only from senders that QuickControls.trusted
            // accepts.
            if (QuickControls.trusted(this@MainActivity, intent)) {
                when (intent.action) {
                    "info.melromex.app.FASTEST" -> model.autoSelectServer(::connect)
                    "info.melromex.app.LOCATION" -> intent.getStringExtra("profile_id")?.let { profileId ->
                            // Accept only an ID from the imported profile set.
                            val valid = model.state.value.imported?.profiles?.any { it.id == profileId } == true
                            if (valid) model.selectServer(profileId, ::connect)
                        }
                }
            }
            // A preset ID such as "home-1" passes; one containing "/" or longer than 64 characters
            // is ignored.
            intent.getStringExtra("melromex.preset")?.let { presetId ->
                val safePresetId =
                    if (QuickControls.trusted(this@MainActivity, intent) &&
                        presetId.matches(Regex("[A-Za-z0-9-]{1,64}"))
                    ) presetId else null
                // Only trusted senders may pick a preset, and only by a plain ID.
                safePresetId?.let { model.activatePreset(it, ::connect) }
            }
            // Any data URI is handed to handleAuthLink, without the trust check used for the
            // actions above.
            intent.dataString?.let { model.handleAuthLink(it) }
            // Opens the named feature panel, except "wifi_connect", which is never opened from
            // here.
            intent.getStringExtra("panel")?.takeIf { it != "wifi_connect" }?.let(model::openFeaturePanel)
        }
    }

    override fun onResume() {
        super.onResume()
        WifiProtection.setVisible(true)
        model.onResume(true)
    }

    override fun onStop() {
        super.onStop()
        WifiProtection.setVisible(false)
        // Locks the account when the screen is left, but not during a configuration change such as
        // rotation.
        if (!isChangingConfigurations) model.lockAccount()
    }

    override fun onDestroy() {
        // Cancels a biometric prompt still on screen when the activity goes away.
        authenticationSignal?.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("melromex.connect.pending", connectionRequested)
        outState.putString("melromex.connect.profile", requestedProfile)
        super.onSaveInstanceState(outState)
    }

    private fun connect() {
        // Metered access connects straight to its target server; otherwise the
        // device slot is checked before connecting to the selected profile.
        val meteredAccess = model.state.value.meteredAccess
        // Metered access skips the device-slot check and connects to meteredTargetServer, which
        // may be null.
        if (meteredAccess) pendingConnectJob?.cancel()
        if (meteredAccess) {
            connectAfterSlot(model.state.value.meteredTargetServer)
            return
        }
        // Without a selected imported profile there is nothing to connect to.
        val selectedProfileId = model.state.value.imported?.selectedId ?: return
        pendingConnectJob?.cancel()
        pendingConnectJob = lifecycleScope.launch {
            val allowed = model.checkDeviceSlot()
            if (!allowed) return@launch
            // The selection is checked again after the suspending slot check, since the profile
            // may have been removed meanwhile.
            val profileStillSelected = model.state.value.imported?.profiles?.any {
                it.id == selectedProfileId
            } == true
            if (profileStillSelected) connectAfterSlot(selectedProfileId)
        }
    }

    private fun connectAfterSlot(profileId: String?) {
        connectionRequested = true
        requestedProfile = profileId
        // On API 33 and up notifications are requested first; the permission callback then
        // continues with requestVpnPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else requestVpnPermission()
    }

    private fun requestVpnPermission() {
        // VpnService.prepare returns null when consent is already granted, so the tunnel starts
        // without a dialog.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else startTunnel()
    }

    private fun startTunnel() {
        // Clearing the flags before starting the service means a repeated permission result cannot
        // start the tunnel twice.
        if (!connectionRequested) return
        val profile = requestedProfile
        connectionRequested = false
        requestedProfile = null
        // The profile ID, possibly null, travels to MelromexService as an extra on the START
        // action.
        ContextCompat.startForegroundService(this, Intent(this, MelromexService::class.java)
            .setAction("info.melromex.app.START")
            .putExtra("info.melromex.app.PROFILE", profile))
    }
    private fun disconnect() {
        pendingConnectJob?.cancel()
        connectionRequested = false
        requestedProfile = null
        val status = TunnelRuntime.state.value.status
        // Nothing to stop unless the tunnel is starting or connected; the pending request is
        // cleared either way.
        if (status !in setOf(TunnelStatus.STARTING, TunnelStatus.CONNECTED)) return
        val service = Intent(this, MelromexService::class.java)
        // Ask the service to stop itself; if that start is rejected, stop it directly.
        try {
            startService(service
                .setAction("info.melromex.app.STOP")
                .putExtra("info.melromex.app.SHOW_DETAILS", true))
        } catch (_: IllegalStateException) {
            runCatching { stopService(service) }.onFailure {
                model.inform("Не удалось остановить VPN. Повторите отключение")
            }
        }
    }

    private fun openUrl(url: String) {
        val requested = Uri.parse(url)
        // Only the exact support address is sent to a mail app; any other mailto link falls
        // through to the HTTPS check and is rejected.
        if (requested.scheme == "mailto" &&
            requested.schemeSpecificPart == "support@mail.example"
        ) {
            try {
                startActivity(Intent(Intent.ACTION_SENDTO, requested))
                return
            } catch (_: Exception) {
                // Copy only the fixed recipient when Android has no mail client.
                getSystemService(ClipboardManager::class.java).setPrimaryClip(
                    ClipData.newPlainText("Почта поддержки", "support@mail.example")
                )
                // Reports the copy so the user knows the address is on the clipboard.
                model.inform("Почта поддержки скопирована")
                return
            }
        }
        // Only HTTPS URLs are opened.
        if (requested.scheme != "https") {
            model.inform("Разрешены только HTTPS-ссылки")
            return
        }
        // t.me links go to ACTION_VIEW first so an installed Telegram app can handle them.
        if (requested.host == "t.me") try {
            startActivity(Intent(Intent.ACTION_VIEW, requested))
            return
        } catch (_: Exception) {}
        // Opens the HTTPS link in a Custom Tab with the page title shown, and for t.me links only
        // after the direct app open failed.
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(this, requested)
        } catch (_: Exception) {
            // Fall back to a plain VIEW intent when Custom Tabs can't be launched.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, requested))
            } catch (_: Exception) {
                model.inform("Установите браузер для открытия ссылки")
            }
        }
    }
}
