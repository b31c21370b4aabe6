/*
 * Consumes a pending feature panel request from app state by switching the tab or panel, then
 * clears the request through the model.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import info.melromex.app.AppState
import info.melromex.app.AppViewModel

@Composable
internal fun FeaturePanelEffect(
    state: State<AppState>,
    model: AppViewModel,
    setTab: (Int) -> Unit,
    setPanel: (String?) -> Unit,
) {
    LaunchedEffect(state.value.featurePanel) {
        val feature = state.value.featurePanel ?: return@LaunchedEffect
        when (feature) {
            "home" -> { setTab(0); setPanel(null) }
            "account" -> { setTab(2); setPanel(null) }
            "support" -> { setTab(3); setPanel("support") }
            else -> setPanel(feature)
        }
        // Clearing the request lets a later request for the same feature restart this effect.
        model.openFeaturePanel(null)
    }
}
