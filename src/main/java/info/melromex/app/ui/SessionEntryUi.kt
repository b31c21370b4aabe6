/*
 * Compose screens for the billing and session flow: a page shown when the balance is empty, an
 * intro page before the first session, and a details page for the session linked to one charge.
 * The details page asks the view model for session JSON in a coroutine and shows a spinner, the
 * data or an error with a retry. The data view is built from the shared metric row, the traffic
 * strip and the breakdown row defined at the end.
 */
package info.melromex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.bytes
import info.melromex.app.AppViewModel
import info.melromex.app.data.ApiException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Page for an empty balance. While busy is true the top-up button is disabled, and close is handed
 * to the page frame.
 */
@Composable
fun EmptyBalancePage(
    busy: Boolean,
    reason: Boolean,
    topup: () -> Unit,
    close: () -> Unit
) {
    OrbitPage("Баланс закончился", close) {
        Spacer(Modifier.height(24.dp))
        Box(Modifier.fillMaxWidth().height(154.dp), contentAlignment = Alignment.Center) {
            SessionOrnament(Modifier.size(150.dp), connected = true)
            Icon(Icons.Rounded.AccountBalanceWallet, null, Modifier.size(45.dp), tint = MintAccent)
        }
        // The amount is always money(0), whatever balance the caller holds.
        Text(money(0), Modifier.fillMaxWidth(), fontSize = 42.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // With reason true the text says VPN was disconnected for lack of funds; with false it
        // only asks for a top-up before connecting.
        Text(
            if (reason) "VPN отключился, потому что на балансе закончились средства."
            else "Пополните баланс, чтобы подключить VPN.",
            Modifier.fillMaxWidth(),
            color = muted,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        OrbitButton(topup, Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Пополнить")
        }
    }
}

/**
 * Intro before the first session. The rate goes through money() with an hourly suffix, and connect
 * runs only from the button at the bottom.
 */
@Composable
fun FirstSessionPage(rate: Long, close: () -> Unit, connect: () -> Unit) {
    OrbitPage("Первая сессия", close) {
        Box(Modifier.fillMaxWidth().height(148.dp), contentAlignment = Alignment.Center) {
            SessionOrnament(Modifier.size(170.dp), connected = true)
        }
        Text("Оплата посекундная. Вы платите только за фактическое время подключения.", color = muted)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(17.dp),
            color = GraphitePanel,
            border = BorderStroke(1.dp, SurfaceStroke)
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                SessionMetricRow("Стоимость", "${money(rate)} / час")
                HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                SessionMetricRow("Личный кабинет", "работает отдельно")
                HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                SessionMetricRow("Остановка", "вручную или от сервера")
            }
        }
        OrbitButton(connect, Modifier.fillMaxWidth()) {
            Text("Подключить")
        }
    }
}

/**
 * Loads the session tied to transaction id through model.sessionForTransaction and renders one of
 * three states: data, loading (no data and no error) or error with retry.
 */
@Composable
fun TransactionSessionPage(
    id: Long,
    model: AppViewModel,
    close: () -> Unit
) {
    // The state is keyed by id, so a new id starts with no data, no error and a retry count of 0,
    // and the old transaction's session is not shown.
    var data by remember(id) { mutableStateOf<JSONObject?>(null) }
    var error by remember(id) { mutableStateOf("") }
    var retry by remember(id) { mutableIntStateOf(0) }
    // Runs again whenever id or retry changes. Clearing error first makes the page fall back to
    // the spinner while the retry is in flight, because data is still null.
    LaunchedEffect(id, retry) {
        error = ""
        // CancellationException is rethrown so that leaving the screen or restarting the effect
        // cancels the coroutine instead of showing an error.
        try { data = model.sessionForTransaction(id) }
        catch (cause: CancellationException) { throw cause }
        catch (cause: ApiException) {
            // Only status 404 gets its own message. Other API statuses and any other exception
            // share the generic message.
            error = if (cause.status == 404) "У этого списания нет привязки к сессии."
            else "Не удалось загрузить данные сессии."
        }
        catch (_: Exception) { error = "Не удалось загрузить данные сессии." }
    }
    OrbitPage("Детали сессии", close) {
        // Copied into a local val so the null check can smart-cast the delegated state.
        val session = data
        if (session != null) {
            // Both fields must be non-null for the traffic view. optLong reads a null or missing
            // field as 0, so the fallback rows show 0 for the missing side.
            val hasTraffic = !session.isNull("download") && !session.isNull("upload")
            val download = session.optLong("download")
            val upload = session.optLong("upload")
            // The sign is flipped, so a stored -1500 is passed to money as 1500.
            Text(
                "Списано ${money(-session.optLong("operation_kopeks"))}",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MintAccent
            )
            if (hasTraffic) {
                SessionTrafficStrip(download, upload)
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = GraphitePanel,
                border = BorderStroke(1.dp, SurfaceStroke)
            ) {
                Column(Modifier.padding(horizontal = 14.dp)) {
                    SessionMetricRow("Начало", session.prettyTime("start_at"))
                    HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                    SessionMetricRow("Окончание", session.prettyTime("end_at"))
                    HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                    SessionMetricRow("Длительность", session.duration())
                    HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                    // With traffic present, the strip above is matched by a side-by-side
                    // breakdown. Otherwise two rows pair each byte count with a speed field read
                    // by optDouble.
                    if (hasTraffic) {
                        SessionUsageBreakdownRow(listOf(
                            SessionUsageBreakdownItem("Отдача", upload, MintAccent),
                            SessionUsageBreakdownItem("Загрузка", download, muted)
                        ))
                    } else {
                        SessionMetricRow("Речной трафик", "${bytes(download)} при ${mbps(session.optDouble("avg_speed"))}")
                        HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                        SessionMetricRow("Отданный трафик", "${bytes(upload)} при ${mbps(session.optDouble("current_speed"))}")
                    }
                    HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                    // Read with optInt, so a missing hourly_rubles shows as 0.
                    SessionMetricRow("Тариф", "${session.optInt("hourly_rubles")} ₽/ч")
                    HorizontalDivider(color = SurfaceStroke.copy(alpha = 0.72f))
                    // An empty ip string is replaced by a placeholder.
                    SessionMetricRow("Точка входа", session.jsonText("ip").ifEmpty { "не указана" })
                }
            }
        } else if (error.isEmpty()) {
            // No data and no error means the fetch is still running.
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = MintAccent)
        } else {
            Text(error, color = muted)
            // Bumping retry restarts the LaunchedEffect above.
            MelromexOutlinedButton({ retry++ }) {
                Text("Повторить")
            }
        }
    }
}

/**
 * The label takes all remaining width through weight(1f), which pushes the value to the right edge
 * at its natural width.
 */
@Composable
fun SessionMetricRow(label: String, value: String) = Row(
    Modifier.fillMaxWidth().padding(vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(label, Modifier.weight(1f), color = muted, fontSize = 14.sp)
    Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
}

// Download and upload as one bar split in proportion; an idle session gives an empty track.
@Composable
fun SessionTrafficStrip(download: Long, upload: Long) {
    // The total is held at 1 or more to avoid dividing by zero. For example, download 300 and
    // upload 100 give a total of 400 and weights 0.75 and 0.25.
    val total = (download + upload).coerceAtLeast(1).toFloat()
    Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(SurfaceStroke.copy(alpha = 0.5f))) {
        // A part is added only when it is positive, because a Row weight must be greater than
        // zero.
        if (download > 0) Box(Modifier.weight(download / total).fillMaxHeight().background(muted))
        if (upload > 0) Box(Modifier.weight(upload / total).fillMaxHeight().background(MintAccent))
        // When both are zero, a full-width spacer keeps the track at its width with only the
        // background showing.
        if (download + upload <= 0) Spacer(Modifier.weight(1f))
    }
}

/**
 * One entry of the breakdown: a label, a byte count passed to bytes(), and the colour of its dot.
 */
data class SessionUsageBreakdownItem(val label: String, val bytes: Long, val color: Color)

@Composable
fun SessionUsageBreakdownRow(items: List<SessionUsageBreakdownItem>) = Row(
    Modifier.fillMaxWidth().padding(vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(16.dp),
) {
    /**
     * Each item gets an equal share of the width through weight(1f), whatever its byte count, and
     * the items are laid out in list order.
     */
    items.forEach { item ->
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(item.color))
                Text(item.label, Modifier.padding(start = 6.dp), color = muted, fontSize = 12.sp)
            }
            Text(bytes(item.bytes), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
