/*
 * Refreshes hourly servers whenever the tab or the metered flag changes, but only when tab 5 is
 * showing and metered access is on.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import info.melromex.app.AppState
import info.melromex.app.AppViewModel

@Composable
internal fun MeteredHourlyRefreshEffect(model: AppViewModel, tab: Int, state: State<AppState>) {
    LaunchedEffect(tab, state.value.meteredAccess) {
        if (tab == 5 && state.value.meteredAccess) model.refreshHourlyServers()
    }
}
