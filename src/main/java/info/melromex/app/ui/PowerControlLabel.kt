/*
 * Draws the caption of a round power control: a single-line label, with an optional hourly-rate
 * pill beneath it. For the label "Отключить" it shows the elapsed seconds from the shared State
 * instead, so it recomposes as that State changes. Font sizes step down for small diameters.
 */
package info.melromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

internal class PowerControlLabel(
    private val elapsed: State<Long>,
    private val diameter: Dp,
    private val hourlyRate: String?,
) {
    @Composable
    operator fun invoke(text: String) {
        // Вместо надписи «Отключить» показывается прошедшее время ЧЧ:ММ:СС.
        val displayText = if (text == "Отключить") {
            // For 3725 seconds the parts are 1, 62 % 60 = 2 and 5, giving 01:02:05; hours are not
            // wrapped past 99.
            String.format(Locale.ROOT, "%02d:%02d:%02d", elapsed.value / 3600, (elapsed.value / 60) % 60, elapsed.value % 60)
        } else {
            text
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A diameter under 145 dp gets 13 sp instead of 21 sp.
            Text(
                text = displayText,
                color = glyphWhite,
                fontSize = if (diameter < 145.dp) 13.sp else 21.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = if (text == "Отключить") FontFamily.Serif else null,
                maxLines = 1,
            )
            // A null rate means no pill is drawn, only the label.
            if (hourlyRate != null) {
                // The first padding lies outside the clip as a 3 dp gap; the second lies inside
                // the filled shape around the text.
                Box(
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF6D2638))
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = hourlyRate,
                        color = Color(0xFFFFE8CD),
                        fontSize = if (diameter < 167.dp) 10.sp else 13.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
