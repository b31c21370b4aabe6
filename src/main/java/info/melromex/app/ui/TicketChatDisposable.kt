/*
 * Undoes a ticket chat's lifecycle hookup on dispose: it removes the observer and resets the
 * shared SupportVisibility to hidden with no ticket.
 */
package info.melromex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import info.melromex.app.platform.SupportVisibility

internal class TicketChatDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        SupportVisibility.visible = false
        SupportVisibility.ticketId = null
    }
}
