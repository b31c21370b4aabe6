/*
 * Sets a panel state holder to null, so its Compose readers recompose.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState

private fun clearPanel(panel: MutableState<String?>) {
    panel.value = null
}
