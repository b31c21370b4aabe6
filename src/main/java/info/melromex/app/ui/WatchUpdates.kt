/*
 * Checks for an app release right away and then every ten minutes. It stores a compatible release
 * with a code above 49, or null, in the shared state, and it runs until its coroutine is
 * cancelled.
 */
package info.melromex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import info.melromex.app.data.AppRelease
import info.melromex.app.data.AppUpdates

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun watchUpdates(
  context: Context,
  updateRelease: MutableState<AppRelease?>,
) {
  suspend fun check() {
    try {
      val release = AppUpdates.check(context)
      updateRelease.value = release.takeIf { it.code > 49 && AppUpdates.isCompatible(context, it) }
    } catch (failure: CancellationException) {
      // Rethrowing lets cancellation stop the loop, while other failures keep the old value.
      throw failure
    } catch (ignored: Exception) {
    }
  }
  check()
  while (true) {
    delay(10 * 60 * 1_000L)
    check()
  }
}
