/*
 * Refreshes hourly servers every 60 seconds while composed, and waits a full minute before the
 * first refresh.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import info.melromex.app.AppViewModel

import kotlinx.coroutines.delay

@Composable
internal fun HourlyServerRefreshLoop(model: AppViewModel) {
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            model.refreshHourlyServers()
        }
    }
}
