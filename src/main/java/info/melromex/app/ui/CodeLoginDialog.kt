/*
 * Shows a sign-in-by-code screen built from a request JSON holding a ticket, a lifetime in seconds
 * and a display code. A coroutine counts down the seconds left against a deadline fixed per
 * ticket. The code, a progress bar and the time left update from that count until it reaches zero,
 * when "Код истёк" replaces the code. PairingCard and PairingStep lay out the panels and the
 * numbered instructions. The refresh callback is left to the caller; a request with a new ticket
 * restarts the countdown.
 */
package info.melromex.app.ui

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.data.RewardCountdown
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun CodeLoginDialog(request: JSONObject, busy: Boolean, logged: Boolean, refresh: () -> Unit, close: () -> Unit) {
    val ticket = request.optString("ticket")
    // A missing expires_in defaults to 180, and a negative one becomes 0, which shows the code as
    // expired at once.
    val totalSeconds = request.optInt("expires_in", 180).coerceAtLeast(0)
    // Keyed on ticket, so recompositions keep the same deadline and only a new ticket resets it.
    // The monotonic clock is not affected by changes to the wall-clock time.
    val expiresAt = remember(ticket) { SystemClock.elapsedRealtime() + totalSeconds * 1000L }
    // Starts from the full lifetime before the first tick and restarts when the ticket changes.
    // The loop ends at zero, so an expired code stops ticking.
    val remainingSeconds by produceState(initialValue = totalSeconds, ticket) {
        while (true) {
            // Whole seconds left, rounded up
            value = (((expiresAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L) + 999) / 1000).toInt()
            if (value <= 0) break
            delay(1_000)
        }
    }
    OrbitPage("Вход по коду", close) {
        PairingCard {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { OrbitWordmark() }
            // Only the digits are kept, grouped in fours: "12-34 5678" becomes "1234 5678". A
            // trailing group may be shorter.
            Text(
                if (remainingSeconds > 0) request.optString("display_code").filter(Char::isDigit).chunked(4).joinToString(" ") else "Код истёк",
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                color = MintAccent,
                fontSize = if (remainingSeconds > 0) 32.sp else 22.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The bar shows the fraction left, for example 90 of 180 gives 0.5. The divisor is
            // raised to at least 1, so a zero lifetime cannot divide by zero.
            LinearProgressIndicator(
                progress = { remainingSeconds / totalSeconds.coerceAtLeast(1).toFloat() },
                modifier = Modifier.fillMaxWidth(),
                color = MintAccent,
                trackColor = SurfaceStroke,
            )
            if (remainingSeconds > 0) Text("Действует ещё ${RewardCountdown.format(remainingSeconds.toLong())}", color = muted)
        }
        PairingCard {
            Text("На устройстве, где вы уже вошли", fontWeight = FontWeight.SemiBold)
            PairingStep(1, "Откройте «Настройки» → «Подключение по коду».")
            PairingStep(2, "Введите код с этого экрана.")
            PairingStep(3, "Сверьте код и подтвердите вход.")
            if (logged) Text("Это устройство войдёт в подтверждающий аккаунт.", color = muted)
        }
        // Disabled while busy, so a refresh cannot be requested again until the current one
        // finishes.
        MelromexOutlinedButton(refresh, Modifier.fillMaxWidth(), enabled = !busy) { OrbitRefreshIcon() }
    }
}

@Composable
fun PairingCard(content: @Composable ColumnScope.() -> Unit) = Surface(
    modifier = Modifier.fillMaxWidth(),
    color = GraphitePanel,
    shape = RoundedCornerShape(20.dp),
    border = BorderStroke(1.dp, SurfaceStroke),
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

@Composable
fun PairingStep(number: Int, title: String) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
) {
    Surface(shape = RoundedCornerShape(10.dp), color = MintTint) { Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
        Text("$number", color = MintAccent, fontWeight = FontWeight.SemiBold)
    }}
    // The weight gives the title the rest of the row, so long text wraps beside the badge.
    Text(title, modifier = Modifier.weight(1f), color = muted, fontSize = 14.sp)
}
