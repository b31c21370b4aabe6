/*
 * Shows a seven-step weekly visit tracker driven by the weekly_progress number in the shared JSON
 * state. Each step is a circle: steps before the current one show a check mark, the current one is
 * filled, and the seventh always shows the gift icon.
 */
package info.melromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.WeeklyProgressContent(data: MutableState<JSONObject?>) {
    Text("Подарок недели", fontWeight = FontWeight.Bold, fontSize = 20.sp)
    Text("За 7 дней посещений · +1 день", color = muted, fontSize = 12.sp)
    // With no data yet, or no weekly_progress key, progress is 0, so every circle is unfilled and
    // has a muted border.
    val progress = data.value?.optInt("weekly_progress") ?: 0
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        for (i in 1..7) {
            // Only the circle equal to progress is filled, but every circle up to it gets the
            // accent border. With progress 3, circles 1 to 3 are outlined, circle 3 is filled, and
            // 4 to 7 stay muted. A value above 7 fills none but outlines all seven.
            val fill = if (i == progress) neon else MaterialTheme.colorScheme.surface
            val border = if (i <= progress) neon else muted
            // Circles before progress show a check mark, and the others show their number. For
            // example, progress 3 gives two checks, then 3, 4, 5, 6 and the gift.
            Box(
                Modifier.size(34.dp).background(fill, CircleShape).border(1.dp, border, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The last day of the week shows the gift instead of a number
                if (i == 7) Icon(GiftIcon, null, Modifier.size(21.dp), tint = ice)
                else Text(if (i < progress) "✓" else "$i", fontWeight = FontWeight.Bold)
            }
        }
    }
    Text("Пропуск не обнуляет прогресс", Modifier.fillMaxWidth(), color = muted, fontSize = 11.sp, textAlign = TextAlign.Center)
}
