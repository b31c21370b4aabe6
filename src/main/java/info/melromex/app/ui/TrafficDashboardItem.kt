/*
 * Renders a lazy-list card for the selected traffic point: a heading, a tinted row with that
 * point's label and combined down plus up total, and a TrafficChart over all points. The shared
 * MutableIntState holds the selection, and the chart writes new indices back into it, which
 * recomposes the header.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import info.melromex.app.bytes
import info.melromex.app.data.TrafficTotals

internal class TrafficDashboardItem(
    private val points: List<TrafficTotals>,
    private val labels: List<String>,
    private val selected: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        UsageCard {
            Text("Использование трафика", fontWeight = FontWeight.SemiBold)
            // selected.intValue must be a valid index into points, so an empty list or a stale
            // index throws here.
            val totals = points[selected.intValue]
            Surface(shape = RoundedCornerShape(10.dp), color = MintTint) {
                Row(modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // getOrElse shows an empty label when labels is shorter than points,
                        // instead of failing.
                        Text(labels.getOrElse(selected.intValue) { "" }, fontWeight = FontWeight.SemiBold)
                    }
                    Text(bytes(TrafficTotals.add(totals.down, totals.up)))
                }
            }
            // Keying remember on the state object keeps the same callback instance across
            // recompositions, as long as the same MutableIntState is passed in.
            TrafficChart(points, labels, selected.intValue, remember(selected) { { selected.intValue = it } })
        }
    }
}
