/*
 * Renders the bonuses screen with two tabs: daily gifts (a prize wheel or a three-card game) and
 * the user's referral code. Every value it shows comes from the server JSON held in dataState. The
 * screen keeps its state in remembered MutableState holders and passes the holders themselves to
 * pollRewards, rewardSpin, rewardCard, offerList, loadHistory and WeeklyProgressContent. Those
 * helpers write results straight back into the holders. Two effects drive reloads: a
 * lifecycle-bound load keyed on user id and reloadKey, and a countdown keyed on data that bumps
 * reloadKey when the next free attempt is due. The odds, result and history dialogs open when
 * their state is non-null.
 */
package info.melromex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.RewardCountdown
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * enterCode is wired only to the "Ввести код" button, which is enabled only while the server
 * reports can_redeem as true.
 */
@Composable
fun BonusesScreen(state: AppState, model: AppViewModel, open: (String) -> Unit, enterCode: () -> Unit) {
    // Held as states so the reward pieces (pollRewards, rewardSpin, rewardCard, offerList,
    // loadHistory) update the screen directly.
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    // Non-null while the last load or action failed; the screen shows it with a retry button that
    // bumps reloadKey.
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val spinningState = remember { mutableStateOf(false) }
    // The prize just won; any non-null value opens the result dialog, and dismissing it sets it
    // back to null.
    val resultState = remember { mutableStateOf<JSONObject?>(null) }
    // Non-null while the history panel is open; the panel's close action clears it.
    val historyState = remember { mutableStateOf<JSONObject?>(null) }
    // Index 0 to 2 of the card picked in game mode, shown as a check mark on that card.
    val cardChoice = remember { mutableStateOf<Int?>(null) }
    // A random id made once while this screen stays composed. It is passed as a MutableState, so
    // rewardCard sees the same value on every tap unless it assigns a new one.
    val cardRequest = remember { mutableStateOf(UUID.randomUUID().toString()) }
    var data by dataState
    var error by errorState
    // 0 is the gifts tab and 1 is the promo code tab, matching the label order below.
    var tab by remember { mutableIntStateOf(0) }
    val loading by loadingState
    var spinning by spinningState
    var result by resultState
    var history by historyState
    var showOdds by remember { mutableStateOf(false) }
    var showGameMode by remember { mutableStateOf(false) }
    val selectedCard by cardChoice
    // Incrementing this restarts the load effect; the retry button and the countdown both use it.
    var reloadKey by remember { mutableIntStateOf(0) }
    // The wheel's angle in degrees; a spin turns it on to the won slice.
    val turn = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val motion = LocalMotion.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Null when no user is loaded. optInt gives 0 when the user object lacks "id", so switching
    // accounts restarts the load.
    val userId = state.user?.optInt("id")
    // The load restarts when the user id or reloadKey changes. repeatOnLifecycle also reruns it
    // each time the screen returns to RESUMED, so state is refetched after the app comes back to
    // the foreground. Each load counts the day's visit toward the weekly gift, and the state is
    // read again every minute while the screen is in front.
    LaunchedEffect(userId, reloadKey, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollRewards(model, spinningState, dataState, loadingState, errorState)
        }
    }
    var nextIn by remember { mutableStateOf<String?>(null) }
    var reconfirmedTarget by remember { mutableStateOf<String?>(null) }
    // Keyed on the data object, so each fresh response cancels the running countdown and starts a
    // new one.
    LaunchedEffect(data) {
        val current = data ?: return@LaunchedEffect
        val target = current.optString("next_free_at")
        // The countdown runs on elapsedRealtime, a monotonic clock, so changing the device clock
        // does not shift it.
        val startedAtRealtime = android.os.SystemClock.elapsedRealtime()
        // The seconds left are taken from the server's own time and next_free_at, not the phone's
        // clock. If RewardCountdown cannot compute them, no countdown runs.
        val seconds = RewardCountdown.seconds(current.optString("server_time"), target) ?: return@LaunchedEffect
        while (true) {
            // Integer division truncates: with seconds = 90 and 30.4 s elapsed, elapsed is 30 and
            // the label shows 60 seconds left.
            val elapsed = (android.os.SystemClock.elapsedRealtime() - startedAtRealtime) / 1000
            val remaining = (seconds - elapsed).coerceAtLeast(0)
            nextIn = RewardCountdown.format(remaining)
            // At zero the label is cleared, so a button with no attempts falls back to the
            // "checking availability" text.
            if (remaining == 0L) {
                nextIn = null
                val attempts = current.optInt("attempts")
                // Reload once per deadline, and only when no attempt is left yet
                if (attempts != 0 || reconfirmedTarget == target) return@LaunchedEffect
                // reconfirmedTarget is remembered outside the effect and survives its restarts. If
                // the reload returns the same next_free_at with zero attempts, the check above
                // stops the effect instead of reloading in a loop.
                reconfirmedTarget = target
                // Waits 1.5 s, then leaves the loop so the reloadKey bump below runs.
                delay(1500)
                break
            }
            delay(1000)
        }
        // Restarts the load effect; the new data then restarts this countdown in turn.
        reloadKey++
    }
    // Empty when there is no data or no code, which disables the share and copy actions and shows
    // a dash.
    val code = data?.optString("code").orEmpty()

    // Puts the code on the clipboard as plain text with the label "code", then shows a
    // confirmation through the view model.
    fun copy() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
        model.inform("Промокод скопирован")
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Leaves the screen by asking the view model to open the home panel.
            TextButton({ model.openFeaturePanel("home") }) { Text("‹ ", color = ice, fontSize = 29.sp); Text("Вернуться") }
            Text("Бонусы", Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            NeonLogo(23)
            Spacer(Modifier.width(6.dp))
            Text("MELROMEX.INFO", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ice)
        }
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(3.dp)) {
            listOf("Подарки", "Промокод").forEachIndexed { index, label ->
                Surface(onClick = { if (!spinning) tab = index }, modifier = Modifier.weight(1f).remoteFocus(), shape = RoundedCornerShape(10.dp), color = if (tab == index) neon else MaterialTheme.colorScheme.surface) {
                    Text(label, Modifier.padding(10.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center, fontWeight = if (tab == index) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The retry button only increments reloadKey; the load effect does the actual refetch.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton({ reloadKey++ }) { Text("Повторить") } }
        if (tab == 0) {
            Text("Подарок каждый день", fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            Text("Одна бесплатная попытка в сутки", color = muted, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The mode chips are disabled during a spin, so the view cannot change while the
                // wheel is turning.
                MelromexChoiceChip(!showGameMode, { showGameMode = false }, { Text("Колесо") }, enabled = !spinning)
                MelromexChoiceChip(showGameMode, { showGameMode = true }, { Text("Игра") }, enabled = !spinning)
            }
            if (showGameMode) {
                Text("Выберите одну карточку. Награда определяется сервером; попытка общая с колесом.", color = muted, fontSize = 12.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // All three cards share one enable rule. It needs at least one attempt and
                    // spins_today equal to 0, so the game is offered only before the first spin of
                    // the day. With no data, null == 0 is false and the cards stay disabled.
                    repeat(3) { index ->
                        MelromexOutlinedButton(
                            { scope.launch { rewardCard(model, index, spinningState, errorState, cardRequest, cardChoice, dataState, resultState) } },
                            Modifier.weight(1f).height(130.dp),
                            enabled = !spinning && !loading && (data?.optInt("attempts", 0) ?: 0) > 0 && data?.optInt("spins_today", 0) == 0,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(GiftIcon, null, Modifier.size(32.dp), tint = neon)
                                Text(if (selectedCard == index) "✓" else "?", fontSize = 24.sp)
                            }
                        }
                    }
                }
            } else {
                // The wheel is drawn at the current animated angle and with the server's prize
                // list, which may be null before the first load.
                PrizeWheel(turn.value, data?.optJSONArray("prizes"))
            }
            // Falls back to 0 when no data is loaded, which disables the spin button.
            val attempts = data?.optInt("attempts") ?: 0
            if (!showGameMode) {
                MelromexButton(
                    {
                        // The server picks the reward first; the wheel then turns on to that slice.
                        spinning = true
                        // spinning is set before the coroutine is launched, so the button disables
                        // in the same frame and a double tap cannot start a second spin.
                        error = null
                        scope.launch { rewardSpin(model, turn, motion, dataState, resultState, errorState, spinningState) }
                    },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).remoteFocus(),
                    enabled = data != null && attempts > 0 && !spinning && !loading,
                ) {
                    // The cases are checked in order: an active spin wins, then any free attempt,
                    // then the live countdown, otherwise the text that availability is being
                    // checked.
                    Text(
                        when {
                            spinning -> "Колесо вращается…"
                            attempts > 0 -> "Вращать бесплатно"
                            nextIn != null -> "Попытка доступна через $nextIn"
                            else -> "Проверяем доступность попытки…"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // A count of 1 is implied by the enabled button, so the counter appears only from 2
            // attempts up.
            if (attempts > 1) Text("Доступно попыток: $attempts", color = muted, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                TextButton({ showOdds = true }, enabled = data != null && !spinning) { Text("Призы и шансы", fontSize = 12.sp) }
                // loadHistory fills historyState, which opens the history panel at the end of the
                // screen.
                TextButton(enabled = spinning.not(), onClick = { scope.launch { loadHistory(model, historyState, errorState) } }) { Text("История подарков", fontSize = 12.sp) }
            }
            MatteCard {
                // Missing month_days or missing data both show 0.
                Text("Бонусных дней в этом месяце: ${data?.optInt("month_days") ?: 0}", fontWeight = FontWeight.Bold)
            }
            Text("До 7 бонусных дней в месяц от колеса", color = muted, fontSize = 12.sp)
            // The card receives the state holder itself, not its current value.
            MatteCard { WeeklyProgressContent(dataState) }
            // The offers card appears only when the server sends a non-empty offers array.
            data?.optJSONArray("offers")?.let { offers ->
                if (offers.length() > 0) MatteCard { offerList(offers, scope, model, dataState, errorState) }
            }
        } else {
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Icon(GiftIcon, null, Modifier.size(62.dp), tint = neon)
                Icon(TicketIcon, null, Modifier.size(52.dp), tint = neon)
            }
            Text("+7 дней каждому", fontSize = 27.sp, fontWeight = FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            Text("Друг вводит ваш код — вы оба получаете 7 дней", color = muted, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            Surface(
                onClick = { if (code.isNotEmpty()) copy() },
                modifier = Modifier.fillMaxWidth().remoteFocus(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.background,
                border = androidx.compose.foundation.BorderStroke(1.5.dp, neon),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    Text("Ваш промокод", color = muted, fontSize = 13.sp)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(code.ifEmpty { "—" }, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 23.sp)
                        Icon(CopyCodeIcon, contentDescription = "Скопировать код", tint = neon)
                    }
                }
            }
            // Shares the code through the system chooser. FLAG_ACTIVITY_NEW_TASK lets the start
            // succeed when context is not an Activity.
            MelromexButton({
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Мой промокод MELROMEX.INFO: $code. Введите его в приложении — нам обоим добавится по 7 дней.")
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, Modifier.fillMaxWidth(), enabled = code.isNotEmpty()) {
                Icon(ShareCodeIcon, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("Поделиться кодом")
            }
            MelromexOutlinedButton({ copy() }, Modifier.fillMaxWidth(), enabled = code.isNotEmpty()) {
                Icon(CopyCodeIcon, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("Скопировать код")
            }
            MatteCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Приглашено", color = muted, fontSize = 13.sp)
                        Text("${data?.optInt("invited") ?: 0}", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    }
                    // A thin vertical divider: 6.dp / 10 is 0.6 dp.
                    Box(Modifier.width(6.dp / 10).height(42.dp).background(muted))
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Получено", color = muted, fontSize = 13.sp)
                        Text("${data?.optInt("earned_days") ?: 0} дней", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Shown only when reserved_days is above 0; getInt then reads the same key that optInt
            // just found.
            data?.takeIf { it.optInt("reserved_days") > 0 }?.let {
                Text("Сохранено ${it.getInt("reserved_days")} дней до появления доступной подписки", color = muted, fontSize = 12.sp)
            }
            MelromexOutlinedButton(enterCode, Modifier.fillMaxWidth(), enabled = data?.optBoolean("can_redeem") == true) { Text("Ввести код") }
            Text("Один код приглашения на аккаунт", color = muted, fontSize = 12.sp)
            Text("Подарки за друзей учитываются отдельно от колеса", color = muted, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
    }
    if (showOdds) Panel("Призы и шансы", { showOdds = false }) {
        // Lists each prize's label and chance percentage in the order the server sent them.
        data?.optJSONArray("prizes")?.let { prizes -> for (index in 0 until prizes.length()) { val prize = prizes.getJSONObject(index); Text("${prize.getString("label")} — ${prize.getDouble("chance")}%") } }
        Text("До 7 дней от колеса за календарный месяц. Сутки и месяц считаются по Москве. Не более трёх прокруток за сутки с учётом призовых попыток. При достижении лимитов доступные шансы пересчитываются.", color = muted, fontSize = 12.sp)
        Text("Скидка персональная: активируйте её в течение 7 дней, затем используйте на следующую покупку в течение 7 дней. Скидки не складываются.", color = muted, fontSize = 12.sp)
    }
    // The message depends on kind. For "days", credit_status "reserved" says the days are saved
    // for later, and any other status says they were added. "discount" says the discount is saved.
    // Any other kind is shown as an extra free attempt today.
    result?.let {
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = { TextButton({ result = null }) { Text("Отлично") } },
            icon = { SuccessEmblem() },
            title = { Text("Ваш подарок: ${it.getString("label")}") },
            text = { Text(if (it.optString("kind") == "days") if (it.optString("credit_status") == "reserved") "Дни сохранены и добавятся, когда появится доступная подписка." else "Бонусные дни добавлены к вашей подписке." else if (it.optString("kind") == "discount") "Скидка сохранена в разделе подарков. Активируйте её перед покупкой или продлением." else "Вам доступна ещё одна бесплатная попытка сегодня.") },
        )
    }
    // A missing or empty items array shows the "no gifts yet" text; otherwise each entry gets its
    // own card.
    history?.let { log -> Panel("История подарков", { history = null }) { val items = log.optJSONArray("items"); if (items == null || items.length() == 0) Text("Подарков пока нет", color = muted) else for (index in 0 until items.length()) MatteCard { BonusRowContent(items.getJSONObject(index)) } } }
}
