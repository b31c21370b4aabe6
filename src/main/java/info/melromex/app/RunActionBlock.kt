/*
 * Runs a suspend action against the view model's state, turns failures into UI state and always
 * clears the busy flag afterwards.
 */
package info.melromex.app

import info.melromex.app.data.DeviceLimitException

import java.util.concurrent.CancellationException

internal class RunActionBlock(
    private val action: suspend () -> Unit,
    private val model: AppViewModel
) {
    suspend operator fun invoke() {
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, and the finally block still
            // runs.
            throw cancelled
        } catch (limit: DeviceLimitException) {
            model.mutable.value = model.mutable.value.copy(featurePanel = "device-limit")
        } catch (error: Exception) {
            model.mutable.value = model.mutable.value.copy(message = model.safeMessage(error))
        } finally {
            model.mutable.value = model.mutable.value.copy(initialized = true, busy = false)
        }
    }
}
