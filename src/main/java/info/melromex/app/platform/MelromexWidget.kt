/*
 * Handles home-screen widget events: updates ask QuickControls to refresh, and a TOGGLE broadcast
 * tries QuickControls.toggle on a background thread, opening QuickControls.intent when the toggle
 * throws or returns anything but true.
 */
package info.melromex.app.platform

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

class MelromexWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = QuickControls.refresh(context)
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == "info.melromex.app.TOGGLE") {
            // goAsync keeps the broadcast alive after onReceive returns so the thread can finish;
            // finish must run in the finally block or the receiver stays held.
            val pending = goAsync()
            Thread {
                try {
                    if (runCatching { QuickControls.toggle(context) }.getOrNull() != true) context.startActivity(QuickControls.intent(context))
                } finally {
                    pending.finish()
                }
            }.start()
        }
    }
}
