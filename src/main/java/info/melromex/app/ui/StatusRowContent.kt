/*
 * Turns one status entry in JSON into text lines: its kind, title, content as plain text and
 * publication date.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import info.melromex.app.jsonDate
import org.json.JSONObject

@Composable
private fun ColumnScope.StatusRowContent(row: JSONObject) {
    val kind = row.optString("kind")
    // Only resolved and maintenance get their own labels, so any other kind, or a missing one,
    // shows as a known problem.
    Text(if (kind == "resolved") "✓ Завершено" else if (kind == "maintenance") "Технические работы" else "Известная проблема", color = neon, fontSize = 12.sp)
    Text(row.optString("title"), fontSize = 21.sp)
    // HTML is reduced to plain text.
    Text(HtmlCompat.fromHtml(row.optString("content"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), color = muted)
    // The raw published_at value goes through jsonDate for display.
    Text(jsonDate(row.optString("published_at")), color = muted, fontSize = 11.sp)
}
