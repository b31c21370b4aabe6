/*
 * Calls the model's onResume every 15 minutes (900,000 ms) while composed, and the first call
 * waits the full interval.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import info.melromex.app.AppViewModel

import kotlinx.coroutines.delay

@Composable
internal fun ResumeRefreshLoop(model: AppViewModel) {
    LaunchedEffect(Unit) {
        while (true) {
            delay(900_000L)
            model.onResume()
        }
    }
}
