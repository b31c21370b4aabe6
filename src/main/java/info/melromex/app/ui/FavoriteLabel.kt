/*
 * Shows a filled-star label when the profile's id is in the state's favorites, otherwise a
 * hollow-star prompt, drawn inside a row.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import info.melromex.app.AppState
import info.melromex.app.data.Profile

class FavoriteLabel(private val state: AppState, private val profile: Profile) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (profile.id in state.favorites) "★ Избранное" else "☆ В избранное")
    }
}
