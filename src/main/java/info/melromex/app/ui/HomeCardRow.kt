/*
 * Renders one home-card setting: a switch that adds or removes the card key from the selected
 * list, and, for selected cards only, up and down buttons that swap it with its neighbour. Every
 * change sends the whole new order to the view model under "home_cards" as a JSON array, so the
 * passed list is never edited but rebuilt each time. All controls are disabled while the state is
 * busy.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.melromex.app.AppState
import info.melromex.app.AppViewModel

import java.util.Collections

import org.json.JSONArray

class HomeCardRow(
    private val selected: List<String>,
    private val key: String,
    private val names: Map<String, String>,
    private val model: AppViewModel,
    private val state: AppState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(names.getValue(key), modifier = Modifier.weight(1f))
            // Turning a card on appends its key at the end, so a newly enabled card shows last;
            // turning it off drops the first occurrence of the key.
            Switch(checked = key in selected, enabled = !state.busy, onCheckedChange = { checked: Boolean ->
                model.advanced("home_cards", JSONArray(if (checked) selected + key else selected - key))
            })
        }
        if (key in selected) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This is the card's place in the current order: in [a, b, c] the key c has index
                // 2, and its up button swaps it with b, giving [a, c, b].
                val index = selected.indexOf(key)
                for (direction in listOf(-1, 1)) {
                    val target = index + direction
                    // The edges are disabled: index 0 with -1 gives -1, outside selected.indices,
                    // so the first card can't move up.
                    val enabled = !state.busy && target in selected.indices
                    MelromexButton(
                        onClick = {
                            val reordered = selected.toMutableList()
                            Collections.swap(reordered, index, index + direction)
                            model.advanced("home_cards", JSONArray(reordered))
                        },
                        enabled = enabled,
                    ) { HomeCardArrow(direction) }
                }
            }
        }
    }
}

// Arrow of a reorder button: -1 moves the card up, +1 down.
@Composable
fun RowScope.HomeCardArrow(direction: Int) =
    Icon(if (direction < 0) Icons.Rounded.ArrowUpward else Icons.Rounded.ArrowDownward, if (direction < 0) "Выше" else "Ниже")
