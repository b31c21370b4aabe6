package info.melromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.bytes
import info.melromex.app.data.Locations
import info.melromex.app.data.SavedVpnSession
import info.melromex.app.data.TrafficTotals
import info.melromex.app.data.UsageBucket
import info.melromex.app.data.UsageHistory
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Traffic of this account from the local history: live speed, a chart by hour (day) or by day
 * (week, month) with totals, each server's share, finished sessions and the connection journal.
 */
@Composable
fun TrafficDashboard(account: Long?, onSessions: () -> Unit) {
    val context = LocalContext.current
    val store = remember { UsageHistory.get(context) }
    var period by remember { mutableStateOf(TrafficPeriod.Week) }
    // Slot starts of the chart: the last 24 hours, or the last 7 or 30 days up to today.
    val slots = remember(period) {
        if (period == TrafficPeriod.Day) {
            val hour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS)
            (23 downTo 0).map { hour.minusHours(it.toLong()) }
        } else {
            val today = LocalDate.now().atStartOfDay(ZonedDateTime.now().zone)
            (period.days - 1 downTo 0).map { today.minusDays(it) }
        }
    }
    val start = slots.first().toInstant().toEpochMilli()
    val end = (if (period == TrafficPeriod.Day) slots.last().plusHours(1) else slots.last().plusDays(1)).toInstant().toEpochMilli()
    val buckets by produceState(emptyList<UsageBucket>(), account, period) {
        val produce = TrafficProduceState(this, store, account, start, end)
        UsageHistory.trafficChanges.collect { produce(it) }
    }
    val sessions by produceState(emptyList<SavedVpnSession>(), account) {
        UsageHistory.sessionChanges.collect { value = if (account == null) emptyList() else withContext(Dispatchers.IO) { store.sessions(account) } }
    }
    val journal by produceState(emptyList<org.json.JSONObject>(), sessions) { value = withContext(Dispatchers.IO) { context.journalRows() } }
    // All traffic of this device by day, whichever account it went to.
    val device by produceState(0L to 0, period) {
        val first = LocalDate.now().minusDays(period.days - 1).toString()
        val days = withContext(Dispatchers.IO) { loadTrafficHistory(context) }
        val kept = days.keys().asSequence().filter { it >= first }.map { days.getJSONObject(it) }.toList()
        value = kept.fold(0L) { sum, day -> TrafficTotals.add(sum, TrafficTotals.add(day.optLong("down"), day.optLong("up"))) } to kept.size
    }
    val millis = slots.map { it.toInstant().toEpochMilli() }
    val points = MutableList(slots.size) { TrafficTotals() }
    buckets.forEach { bucket -> millis.indexOfLast { it <= bucket.hourStart }.takeIf { it >= 0 }?.let { points[it] = points[it].record(bucket.down, bucket.up) } }
    val labels = slots.map { it.format(java.time.format.DateTimeFormatter.ofPattern(if (period == TrafficPeriod.Day) "HH:00" else "dd.MM")) }
    val selected = remember(period) { mutableIntStateOf(slots.lastIndex) }
    val totals = points.fold(TrafficTotals()) { sum, point -> sum.record(point.down, point.up) }
    val servers = buckets.groupBy { it.server }.map { (server, items) -> server to items.fold(TrafficTotals()) { sum, b -> sum.record(b.down, b.up) } }
        .sortedByDescending { it.second.total }
    var shown by remember { mutableIntStateOf(5) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { WinterPageTitle("Трафик") }
        item { LiveVpnSpeed() }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TrafficPeriod.entries.forEach { MelromexChoiceChip(period == it, { period = it }, { Text(it.label) }) }
            }
        }
        if (totals.total == 0L) item { UsageCard { Text("За этот период трафика пока нет", color = muted) } }
        else item { TrafficDashboardItem(points, labels, selected)(this) }
        item { TrafficTotalsRow(totals)(this) }
        item { UsageCard { Text("На этом устройстве", color = muted, fontSize = 13.sp); TrafficHistoryRow(device.first, device.second) } }
        if (servers.isNotEmpty()) item { Text("По серверам", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge) }
        items(servers, key = { it.first }) { (name, usage) -> UsageCard { UsageRowContent(usage, totals, name)(this) } }
        item { Text("Сессии", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge) }
        if (sessions.isEmpty()) item { UsageCard { Text("Здесь появятся завершённые VPN-сессии", color = muted) } }
        items(sessions.take(shown), key = { it.id }) { SessionCard(it) }
        if (sessions.size > shown) item { MelromexOutlinedButton({ shown += 10 }, Modifier.fillMaxWidth()) { Text("Показать ещё") } }
        item { MelromexButton(onSessions, Modifier.fillMaxWidth()) { Text("История сессий") } }
        if (journal.isNotEmpty()) item { Text("Журнал подключения", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge) }
        items(journal.take(20)) { row -> UsageCard { JournalRow(row)(this) } }
    }
}

// One finished session: where, when, how long and how much, split into download and upload.
@Composable
private fun SessionCard(session: SavedVpnSession) = UsageCard {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ServerBadge(session.server)
        Column(Modifier.weight(1f)) {
            Text(session.server.serverNameWithoutFlag(), maxLines = 1)
            val time = SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date(session.endedAt))
            val minutes = session.seconds / 60
            Text("$time · " + if (minutes >= 60) "${minutes / 60} ч ${minutes % 60} мин" else "$minutes мин", color = muted, fontSize = 12.sp)
        }
        Text(bytes(TrafficTotals.add(session.down, session.up)), fontWeight = FontWeight.SemiBold)
    }
    // Download in the accent, upload behind it.
    val moved = TrafficTotals.add(session.down, session.up)
    UsageTrack(if (moved == 0L) 0f else (session.down.toDouble() / moved).toFloat(), if (moved == 0L) 0f else 1f)
}

@Composable
fun UsageCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = MatteCard(modifier, content)

// A download or upload total with its arrow, in the colour of its line.
@Composable
fun UsageMetric(label: String, bytes: Long, color: Color, upload: Boolean, modifier: Modifier = Modifier) = UsageCard(modifier) {
    Text((if (upload) "↑ " else "↓ ") + label, color = muted, fontSize = 13.sp)
    Text(info.melromex.app.bytes(bytes), color = color, fontSize = 21.sp, fontWeight = FontWeight.Bold)
}

// A share bar: progress in the accent, an optional second share behind it.
@Composable
fun UsageTrack(progress: Float, secondary: Float) =
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(SurfaceStroke.copy(alpha = .5f))) {
        if (secondary > 0f) Box(Modifier.fillMaxWidth(secondary.coerceAtMost(1f)).fillMaxHeight().background(LavenderAccent.copy(alpha = .5f)))
        if (progress > 0f) Box(Modifier.fillMaxWidth(progress.coerceAtMost(1f)).fillMaxHeight().background(MintAccent))
    }

@Composable
fun RowScope.ServerBadge(name: String) = Box(Modifier.size(34.dp).background(GraphiteRaised, CircleShape), contentAlignment = Alignment.Center) {
    Text(Locations.country(name)?.flag ?: "◎", fontSize = 17.sp)
}

/** Bars of traffic per period slot; a tapped bar becomes the selected one. */
@Composable
internal fun TrafficChart(points: List<TrafficTotals>, labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val peak = points.maxOfOrNull { it.total }?.coerceAtLeast(1L) ?: 1L
    val accent = neon
    val idle = muted.copy(alpha = .45f)
    Row(Modifier.fillMaxWidth().height(120.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        points.forEachIndexed { index, point ->
            Box(
                Modifier.weight(1f).fillMaxHeight().clickable { onSelect(index) }.semantics { contentDescription = labels.getOrElse(index) { "" } },
                contentAlignment = Alignment.BottomCenter,
            ) {
                Box(Modifier.fillMaxWidth().fillMaxHeight((point.total.toFloat() / peak).coerceAtLeast(.02f)).clip(RoundedCornerShape(3.dp)).background(if (index == selected) accent else idle))
            }
        }
    }
    // A dense chart has room for the first, middle and last labels only.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        listOf(0, points.size / 2, points.lastIndex).distinct().forEach { Text(labels.getOrElse(it) { "" }, color = muted, fontSize = 11.sp) }
    }
}
