/*
 * Shows one journal entry: its kind label, or a generic event label for unknown kinds, then a
 * muted small line with time and any country.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import info.melromex.app.data.LocalHistory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class JournalRow(private val row: JSONObject) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        Text(LocalHistory.labels[row.optString("kind")] ?: "Событие")
        // A missing time reads as 0, and the format omits the year.
        val stamp = SimpleDateFormat("dd.MM HH:mm:ss", Locale("ru")).format(Date(row.optLong("time")))
        Text(
            stamp + row.optString("country").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
            color = muted,
            fontSize = 12.sp,
        )
    }
}
