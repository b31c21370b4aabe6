/*
 * Exercises MelromexTile, MelromexWidget, WifiProtection and QuickControls in the application
 * setup run by HostRunner. setUp prepares Host and resets TunnelRuntime's shared state, since
 * tests write to it to fake connection changes. Starts are observed as intents queued on the
 * application shadow: the tile or a Wi-Fi change should queue a START or STOP service intent.
 * Actions coming from outside must pass QuickControls.trusted, which refuses an intent with a
 * wrong token or with none.
 */
package info.melromex.app.platform

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.content.Intent
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import info.melromex.app.R
import info.melromex.app.data.Repository
import info.melromex.app.data.saveSession
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import info.melromex.host.Host
import info.melromex.host.HostRunner
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The tile, the widget and quick actions, in the app as MelromexApplication sets it up. */
@RunWith(HostRunner::class)
class QuickControlsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.prepare(app)
        // TunnelRuntime.mutable is process-wide, so a state left by an earlier test would change
        // what the tile and widget show.
        TunnelRuntime.mutable.value = TunnelState()
    }

    @Test
    fun quickActionsAreTrustedOnlyFromTheApp() {
        // An intent built by QuickControls.intent is accepted as it is.
        assertTrue(QuickControls.trusted(app, QuickControls.intent(app)))
        // The Wi-Fi prompt's CONNECT action is authorised the same way.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Posts notification 910 with the wifi_connect action; its content intent is then read
        // back through the shadow.
        assertTrue(UserNotifications.show(app, "wifi", 910, "Защитить Wi-Fi?", "", "wifi_connect"))
        val prompt = app.getSystemService(NotificationManager::class.java).activeNotifications.single { it.id == 910 }
        val connect = shadowOf(prompt.notification.contentIntent).savedIntent
        assertEquals("info.melromex.app.CONNECT", connect.action)
        assertTrue(QuickControls.trusted(app, connect))
        // Another app can name the action and the activity, but not the token.
        assertFalse(QuickControls.trusted(app, Intent(connect).putExtra("info.melromex.app.TOKEN", "0".repeat(64))))
        assertFalse(QuickControls.trusted(app, Intent(connect.action).setComponent(connect.component)))
    }

    // A session and one selected server, as a subscription import leaves them.
    private fun signedInWithOneServer() = Repository(app).also { repo ->
        runBlocking { repo.saveSession(JSONObject().put("access_token", "a").put("refresh_token", "r")) }
        // A minimal profile with an empty outbound, stored as the selected one.
        val profile = JSONObject().put("id", "nl").put("name", "Amsterdam").put("outbound", "{}")
        repo.vault.put("subscription", JSONObject().put("url", "https://sub.example/x").put("profiles", JSONArray().put(profile)).put("selected", "nl").toString())
    }

    @Test
    fun tileConnectsToTheSelectionAndDisconnects() {
        signedInWithOneServer()
        val tile = Robolectric.buildService(MelromexTile::class.java).create().get()
        // The user has allowed the VPN once.
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        val start = shadowOf(app).nextStartedService
        assertEquals("info.melromex.app.START", start.action)
        // The service resolves the target itself.
        assertNull(start.getStringExtra("info.melromex.app.PROFILE"))
        // A faked connected tunnel makes the next click send STOP, and the tile then shows as
        // active.
        TunnelRuntime.mutable.value = TunnelState(TunnelStatus.CONNECTED, server = "Amsterdam")
        tile.onClick()
        assertEquals("info.melromex.app.STOP", shadowOf(app).nextStartedService.action)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun wifiProtectionStartsTheVpnOnUntrustedWifiOnly() {
        val repo = signedInWithOneServer()
        // Home is trusted and auto_wifi is on; location permission lets the app read the Wi-Fi
        // network's name.
        repo.vault.put("preferences", JSONObject().put("auto_wifi", true).put("trusted_wifi", JSONArray().put("Home")).toString())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowVpnService.setPrepareResult(null)
        WifiProtection.setVisible(true)
        // The application's network callback hears each Wi-Fi the phone joins.
        fun started(network: String) = Host.network(app, "wifi", network).let {
            (1..40).any { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); shadowOf(app).peekNextStartedService() != null }
        }
        // Joining Home starts nothing; Cafe, which is not on the trusted list, queues a START.
        assertFalse(started("Home"))
        assertTrue(started("Cafe"))
        assertEquals("info.melromex.app.START", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun widgetShowsTheTunnelAndOpensTheAppWhenSignedOut() {
        // A widget placed through the shadow AppWidgetManager; shown reads one text view from its
        // current views.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(MelromexWidget::class.java, R.layout.melromex_widget)
        fun shown(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        // The app follows the tunnel and redraws the widget.
        TunnelRuntime.mutable.value = TunnelState(TunnelStatus.CONNECTED, server = "Amsterdam")
        assertTrue(Host.await(app, 5_000) { shown(R.id.widget_status) == "VPN подключён" })
        assertEquals("Amsterdam", shown(R.id.widget_server))
        TunnelRuntime.mutable.value = TunnelState()
        assertTrue(Host.await(app, 5_000) { shown(R.id.widget_status) == "VPN выключен" })
        // With the tunnel off and no session, a click on the root opens an activity with the
        // TOGGLE action, and that intent passes the trust check.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_root).performClick()
        assertTrue(Host.await(app, 5_000) { shadowOf(app).peekNextStartedActivity() != null })
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("info.melromex.app.TOGGLE", opened.action)
        assertTrue(QuickControls.trusted(app, opened))
    }
}
