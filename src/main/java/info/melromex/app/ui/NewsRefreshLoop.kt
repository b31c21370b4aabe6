/*
 * Refreshes news as soon as it enters composition, then every 60 seconds until the composable
 * leaves.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import info.melromex.app.AppViewModel

import kotlinx.coroutines.delay

@Composable
internal fun NewsRefreshLoop(model: AppViewModel) {
    LaunchedEffect(Unit) {
        while (true) {
            model.refreshNews()
            delay(60_000L)
        }
    }
}
