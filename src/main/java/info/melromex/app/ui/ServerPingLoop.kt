/*
 * Pings the given server profiles every 15 seconds and publishes a map from each profile id to its
 * latency.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import info.melromex.app.AppViewModel
import info.melromex.app.data.Profile

import kotlinx.coroutines.delay

@Composable
internal fun ServerPingLoop(model: AppViewModel, serverProfiles: List<Profile>, setServerPings: (Map<String, Long?>) -> Unit) {
    LaunchedEffect(serverProfiles) {
        while (true) {
            val pings = model.serverPings(serverProfiles).associate { it.id to it.millis }
            // Keys come from serverProfiles, so a profile missing from the ping results maps to
            // null.
            setServerPings(serverProfiles.associate { it.id to pings[it.id] })
            delay(15_000L)
        }
    }
}
