package info.melromex.app.platform

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.service.quicksettings.TileService
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import info.melromex.app.MainActivity
import info.melromex.app.R
import info.melromex.app.data.NetworkTools
import info.melromex.app.data.Repository
import info.melromex.app.data.Vault
import info.melromex.app.vpn.MelromexService
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelStatus
import java.security.MessageDigest
import java.security.SecureRandom

/** The tile, the widget and the Wi-Fi prompt: toggling the VPN from outside the app's screen. */
object QuickControls {
    private const val TOKEN = "info.melromex.app.TOKEN"

    /**
     * Starts or stops the VPN without the app's screen. False when the screen has to take over:
     * VPN consent, sign-in or nothing to connect to.
     */
    fun toggle(context: Context, connectOnly: Boolean = false): Boolean {
        val service = Intent(context, MelromexService::class.java)
        if (TunnelRuntime.state.value.status in setOf(TunnelStatus.CONNECTED, TunnelStatus.STARTING)) {
            if (!connectOnly) context.startService(service.setAction("info.melromex.app.STOP"))
            return true
        }
        val repo = Repository(context)
        if (VpnService.prepare(context) != null || !repo.hasSession()) return false
        // Neither a selected subscription server nor metered access: the user has to choose.
        if (repo.imported()?.selected == null && repo.vault.get("device.metered_subscription_id") == null) return false
        // Without a profile the service connects to the stored selection itself.
        ContextCompat.startForegroundService(context, service.setAction("info.melromex.app.START"))
        return true
    }

    fun intent(context: Context): Intent = authorize(
        context,
        Intent(context, MainActivity::class.java).setAction("info.melromex.app.TOGGLE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

    /** Marks an intent as the app's own; MainActivity is exported and acts only on marked ones. */
    fun authorize(context: Context, intent: Intent): Intent = intent.putExtra(TOKEN, secret(context))

    fun trusted(context: Context, intent: Intent): Boolean {
        val token = intent.getStringExtra(TOKEN) ?: return false
        return MessageDigest.isEqual(token.toByteArray(), secret(context).toByteArray())
    }

    // Kept in the vault, because pinned shortcuts and pending intents that carry it outlive the
    // process.
    @Synchronized
    private fun secret(context: Context): String {
        val vault = Vault(context.applicationContext)
        return vault.get("quick.token") ?: ByteArray(32).also(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it) }.also { vault.put("quick.token", it) }
    }

    /** Shows the tunnel on every widget and asks the tile to read it again. */
    fun refresh(context: Context) {
        val state = TunnelRuntime.state.value
        val manager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.melromex_widget).apply {
            setTextViewText(R.id.widget_status, label(state.status))
            setTextViewText(R.id.widget_server, state.server)
            setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getBroadcast(
                    context, 0,
                    Intent(context, MelromexWidget::class.java).setAction("info.melromex.app.TOGGLE"),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, MelromexWidget::class.java)), views)
        TileService.requestListeningState(context, ComponentName(context, MelromexTile::class.java))
    }

    internal fun label(status: TunnelStatus) = when (status) {
        TunnelStatus.CONNECTED -> "VPN подключён"
        TunnelStatus.STARTING -> "Подключение…"
        TunnelStatus.STOPPING -> "Отключение…"
        else -> "VPN выключен"
    }

    /** "wifi", "mobile" (the keys of the preferred servers) or another kind of the physical network. */
    fun networkKind(context: Context): String {
        val network = NetworkTools.physical(context) ?: return "none"
        val capabilities = context.getSystemService(ConnectivityManager::class.java).getNetworkCapabilities(network) ?: return "none"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
