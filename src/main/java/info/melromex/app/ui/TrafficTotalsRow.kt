/*
 * Lazy-list item that puts two equally weighted UsageMetric tiles in a full-width row, 10 dp
 * apart. The first tile shows totals.down with the mint accent and false, and the second shows
 * totals.up with the lavender accent and true.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.melromex.app.data.TrafficTotals

internal class TrafficTotalsRow(
    private val totals: TrafficTotals,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            UsageMetric("Загружено", totals.down, MintAccent, false, modifier = Modifier.weight(1f))
            UsageMetric("Отправлено", totals.up, LavenderAccent, true, modifier = Modifier.weight(1f))
        }
    }
}
