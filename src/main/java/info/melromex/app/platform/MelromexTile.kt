/*
 * A Quick Settings tile that mirrors the tunnel state and toggles it. Each time the tile becomes
 * visible it reads TunnelRuntime's current status. A click first requires the device to be
 * unlocked. It then tries QuickControls.toggle, falls back to opening the QuickControls intent,
 * and finally refreshes the tile.
 */
package info.melromex.app.platform

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelStatus

class MelromexTile : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        qsTile?.apply {
            // STARTING counts as active, so the tile is already lit while the connection is still
            // coming up.
            state = if (TunnelRuntime.state.value.status in setOf(TunnelStatus.CONNECTED, TunnelStatus.STARTING)) {
                Tile.STATE_ACTIVE
            } else {
                Tile.STATE_INACTIVE
            }
            label = "MELROMEX"
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        unlockAndRun {
            // If toggle throws an exception, it is treated the same as returning false, so the
            // activity fallback still runs.
            val handled = runCatching { QuickControls.toggle(this) }.getOrDefault(false)
            if (!handled) {
                val intent = QuickControls.intent(this)
                // On API 34 and above, collapsing the panel needs a PendingIntent, so the intent
                // is wrapped with the fixed request code 903.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(PendingIntent.getActivity(this, 903, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(intent)
                }
            }
            // This re-reads the tunnel status right away so the tile shows the change without
            // waiting for the next listening callback.
            onStartListening()
        }
    }
}
