/*
 * Labels a shortcut button with the preset's title after the fixed add prefix.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import info.melromex.app.data.ConnectionPreset

@Composable
internal fun RowScope.ShortcutPresetLabel(preset: ConnectionPreset) {
    Text("Добавить: ${preset.title}")
}
