/*
 * Column content for one server's usage row. A badge, the name without its flag (cut to two lines)
 * and the server's combined traffic sit above a UsageTrack. The track's fill is this server's
 * combined bytes divided by the combined overall totals, both summed through TrafficTotals.add.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import info.melromex.app.bytes
import info.melromex.app.data.TrafficTotals

internal class UsageRowContent(
    private val usage: TrafficTotals,
    private val totals: TrafficTotals,
    private val name: String,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val usedBytes = TrafficTotals.add(usage.down, usage.up)
        // When maxBytes is zero the fill is forced to 0 instead of dividing. For example, 250 used
        // of 1000 gives a fill of 0.25.
        val maxBytes = TrafficTotals.add(totals.down, totals.up)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ServerBadge(name)
            Text(name.serverNameWithoutFlag(), modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 2)
            Text(bytes(usedBytes), fontWeight = FontWeight.SemiBold)
        }
        // Share of this server in the overall traffic
        UsageTrack(if (maxBytes == 0L) 0f else (usedBytes.toDouble() / maxBytes).toFloat(), 0f)
    }
}
