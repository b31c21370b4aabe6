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

@Composable
fun BonusesScreen(state: AppState, model: AppViewModel, open: (String) -> Unit, enterCode: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var spinning by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var history by remember { mutableStateOf<JSONObject?>(null) }
    var showOdds by remember { mutableStateOf(false) }
    var showGameMode by remember { mutableStateOf(false) }
    var selectedCard by remember { mutableStateOf<Int?>(null) }
    var spinKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var reloadKey by remember { mutableIntStateOf(0) }
    val animation = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val motion = LocalMotion.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val userId = state.user?.optInt("id")
    // The load restarts when the user id or reloadKey changes. repeatOnLifecycle also reruns it
    // each time the screen returns to RESUMED, so state is refetched after the app comes back to
    // the foreground.
    LaunchedEffect(userId, reloadKey, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A refresh is skipped while a spin or card pick is in flight, so a fetched state
            // cannot replace the one the spin response is about to set.
            if (spinning) return@repeatOnLifecycle
            loading = true
            try {
                data = model.getBonusState()
                error = null
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that leaving RESUMED or changing a key stops the
                // load quietly instead of showing an error message.
                throw cause
            } catch (cause: Exception) {
                error = cause.message ?: "Не удалось загрузить бонусы"
            } finally {
                loading = false
            }
        }
    }
    var nextIn by remember { mutableStateOf<String?>(null) }
    // This sits outside the countdown effect, so it survives the data change that the reload
    // causes. That is what limits the reload to once per next_free_at value.
    var reconfirmedTarget by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(data) {
        val current = data ?: return@LaunchedEffect
        val target = current.optString("next_free_at")
        // Elapsed time is measured on the monotonic clock, so changing the device's wall clock
        // does not shift the countdown.
        val startedAtRealtime = android.os.SystemClock.elapsedRealtime()
        // Both ends of the interval come from the response, server_time and next_free_at. When no
        // interval can be computed, no countdown runs and nextIn keeps its last value.
        val seconds = RewardCountdown.seconds(current.optString("server_time"), target) ?: return@LaunchedEffect
        while (true) {
            val elapsed = (android.os.SystemClock.elapsedRealtime() - startedAtRealtime) / 1000
            // For example, seconds = 90 and 30 s elapsed gives remaining = 60. Once it passes zero
            // it stays at 0 and does not go negative.
            val remaining = (seconds - elapsed).coerceAtLeast(0)
            nextIn = RewardCountdown.format(remaining)
            if (remaining == 0L) {
                // The label falls back to the "checking availability" text while the reload is
                // pending.
                nextIn = null
                val attempts = current.optInt("attempts")
                // Reload once per deadline, and only when no attempt is left yet
                if (attempts != 0 || reconfirmedTarget == target) return@LaunchedEffect
                reconfirmedTarget = target
                delay(1500)
                break
            }
            delay(1000)
        }
        // This is reached only through the break above. Bumping reloadKey restarts the load
        // effect, which replaces data and so restarts this countdown.
        reloadKey++
    }
    val code = data?.optString("code").orEmpty()

    // This copies the code from the current composition. Both callers only reach it when the code
    // is non-empty.
    fun copy() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ model.openFeaturePanel("home") }) { Text("Вернуться") }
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
        error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton({ reloadKey++ }) { Text("Повторить") } }
        if (tab == 0) {
            Text("Подарок каждый день", fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            Text("Одна бесплатная попытка в сутки", color = muted, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                MelromexChoiceChip(!showGameMode, { showGameMode = false }, { Text("Колесо") }, enabled = !spinning)
                MelromexChoiceChip(showGameMode, { showGameMode = true }, { Text("Игра") }, enabled = !spinning)
            }
            if (showGameMode) {
                Text("Выберите одну карточку. Награда определяется сервером; попытка общая с колесом.", color = muted, fontSize = 12.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    repeat(3) { index ->
                        MelromexOutlinedButton(
                            {
                                scope.launch {
                                    spinning = true
                                    error = null
                                    selectedCard = index
                                    try {
                                        val response = model.pickBonusCard(index, spinKey)
                                        // A new key is drawn only after a successful response. A
                                        // retry after a failure therefore sends the same key
                                        // again.
                                        spinKey = UUID.randomUUID().toString()
                                        // A response without a "state" object keeps the previous
                                        // state rather than clearing the screen.
                                        data = response.optJSONObject("state") ?: data
                                        result = response.optJSONObject("reward")
                                    } catch (cause: CancellationException) {
                                        throw cause
                                    } catch (cause: Exception) {
                                        error = cause.message ?: "Не удалось открыть карточку"
                                    } finally {
                                        spinning = false
                                    }
                                }
                            },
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
                PrizeWheel(animation.value, data?.optJSONArray("prizes"))
            }
            // This is 0 while data is null, which keeps the spin button disabled and hides the
            // attempts line.
            val attempts = data?.optInt("attempts") ?: 0
            if (!showGameMode) {
                MelromexButton(
                    {
                        scope.launch {
                            spinning = true
                            error = null
                            try {
                                // The server picks the reward before any animation runs. The wheel
                                // only plays a fixed number of turns; it does not land on the
                                // prize.
                                val response = model.spinBonusWheel()
                                // Resetting to 0 makes every spin play the full turn count.
                                // Otherwise a second animateTo(5f) would start already at its
                                // target.
                                animation.snapTo(0f)
                                // With reduced motion the wheel turns once (360°); otherwise it
                                // turns five times (1800°). Both end at the starting orientation.
                                animation.animateTo(if (motion == "reduced") 1f else 5f)
                                // State and reward are applied only after the animation finishes,
                                // so the reward dialog appears once the wheel has stopped.
                                data = response.optJSONObject("state") ?: data
                                result = response.optJSONObject("reward")
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Exception) {
                                error = cause.message ?: "Не удалось прокрутить колесо"
                            } finally {
                                spinning = false
                            }
                        }
                    },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).remoteFocus(),
                    enabled = data != null && attempts > 0 && !spinning && !loading,
                ) {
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
            if (attempts > 1) Text("Доступно попыток: $attempts", color = muted, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                TextButton({ showOdds = true }, enabled = data != null && !spinning) { Text("Шансы") }
                TextButton(enabled = spinning.not(), onClick = { scope.launch { try {
                    history = model.description("bonus_history")
                } catch (cause: Exception) { error = cause.message ?: "Не удалось загрузить историю" } } }) { Text("История") }
            }
            MatteCard {
                Text("Бонусных дней в этом месяце: ${data?.optInt("month_days") ?: 0}", fontWeight = FontWeight.Bold)
            }
            Text("До 7 бонусных дней в месяц от колеса", color = muted, fontSize = 12.sp)
            data?.optJSONArray("offers")?.let { offers ->
                if (offers.length() > 0) MatteCard {
                    for (index in 0 until offers.length()) {
                        val offer = offers.getJSONObject(index)
                        Text(offer.optString("label"))
                        TextButton({ scope.launch { try {
                            data = model.activateBonusOffer(offer.optString("id"))
                        } catch (cause: Exception) { error = cause.message ?: "Не удалось активировать" } } }) { Text("Активировать") }
                    }
                }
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
            MelromexButton({
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code)
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK. With the flag, this call works whichever context
                // LocalContext provides.
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, Modifier.fillMaxWidth(), enabled = code.isNotEmpty()) { Text("Поделиться") }
            MelromexOutlinedButton({ copy() }, Modifier.fillMaxWidth(), enabled = code.isNotEmpty()) { Text("Копировать") }
            MatteCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Приглашено", color = muted, fontSize = 13.sp)
                        Text("${data?.optInt("invited") ?: 0}", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    }
                    // This gives a 0.6 dp wide vertical divider.
                    Box(Modifier.width(6.dp / 10).height(42.dp).background(muted))
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Получено", color = muted, fontSize = 13.sp)
                        Text("${data?.optInt("earned_days") ?: 0} дней", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            data?.takeIf { it.optInt("reserved_days") > 0 }?.let {
                // getInt cannot fail here, because takeIf already found a positive reserved_days.
                Text("Сохранено ${it.getInt("reserved_days")} дней до появления доступной подписки", color = muted, fontSize = 12.sp)
            }
            MelromexOutlinedButton(enterCode, Modifier.fillMaxWidth(), enabled = data?.optBoolean("can_redeem") == true) { Text("Ввести код") }
            Text("Один код приглашения на аккаунт", color = muted, fontSize = 12.sp)
            Text("Подарки за друзей учитываются отдельно от колеса", color = muted, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
    }
    if (showOdds) Panel("Призы и шансы", { showOdds = false }) {
        data?.optJSONArray("prizes")?.let { prizes -> for (index in 0 until prizes.length()) { val prize = prizes.getJSONObject(index); Text("${prize.getString("label")} — ${prize.getDouble("chance")}%") } }
        Text("До 7 дней от колеса за календарный месяц. Сутки и месяц считаются по Москве. Не более трёх прокруток за сутки с учётом призовых попыток. При достижении лимитов доступные шансы пересчитываются.", color = muted, fontSize = 12.sp)
        Text("Скидка персональная: активируйте её в течение 7 дней, затем используйте на следующую покупку в течение 7 дней. Скидки не складываются.", color = muted, fontSize = 12.sp)
    }
    result?.let {
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = { TextButton({ result = null }) { Text("OK") } },
            icon = { Icon(GiftIcon, null, tint = neon) },
            title = { Text("Ваш подарок: ${it.getString("label")}") },
            text = { Text(if (it.optString("kind") == "days") if (it.optString("credit_status") == "reserved") "Дни сохранены и добавятся, когда появится доступная подписка." else "Бонусные дни добавлены к вашей подписке." else if (it.optString("kind") == "discount") "Скидка сохранена в разделе подарков. Активируйте её перед покупкой или продлением." else "Вам доступна ещё одна бесплатная попытка сегодня.") },
        )
    }
    history?.let { log -> Panel("История подарков", { history = null }) { val items = log.optJSONArray("items"); if (items == null || items.length() == 0) Text("Подарков пока нет", color = muted) else for (index in 0 until items.length()) MatteCard { BonusRowContent(items.getJSONObject(index)) } } }
}

@Composable
private fun PrizeWheel(progress: Float, prizes: JSONArray?) {
    // Falls back to 8 slices when the prize list is missing or empty. This keeps the slice angle
    // below finite, never a division by zero.
    val count = prizes?.length()?.takeIf { it > 0 } ?: 8
    val colors = listOf(Color(0xFF91B6FF), Color(0xFFFBD268), Color(0xFFA4EEA7), Color(0xFFFFA0B5), Color(0xFFBAA9FF), neon)
    val outline = MaterialTheme.colorScheme.background
    val halo = ice.copy(alpha = .16f)
    val measurer = rememberTextMeasurer()
    Box(contentAlignment = Alignment.TopCenter) {
        // progress is measured in full turns. For example, 5f rotates the whole canvas by 1800°.
        Canvas(Modifier.size(260.dp).rotate(progress * 360f)) {
            // The halo radius is 126 dp, 2 dp wider than the 124 dp wheel radius, so a thin ring
            // shows around the slices.
            drawCircle(halo, 126.dp.toPx())
            // For example, 6 prizes gives 60° per slice, and the fallback of 8 gives 45°.
            val slice = 360f / count
            repeat(count) { index ->
                val color = colors[index % colors.size]
                // The -90° offset starts slice 0 at twelve o'clock. The 6 dp inset plus 248 dp of
                // arc plus another 6 dp fills the 260 dp canvas exactly.
                drawArc(color, index * slice - 90f, slice, true, topLeft = Offset(6.dp.toPx(), 6.dp.toPx()), size = Size(248.dp.toPx(), 248.dp.toPx()))
            }
            // This is a small stroked hub at the centre, drawn in the background colour.
            drawCircle(outline, 6.dp.toPx(), style = Stroke(6.dp.toPx()))
        }
        Icon(GiftIcon, null, Modifier.size(86.dp).offset(y = 3.dp), tint = neon)
        Text("\uD83C\uDF81", Modifier.rotate(45f), fontSize = 26.sp)
        // CenterText fills the Box and draws its text horizontally centred, 76 dp below the top
        // edge.
        CenterText(measurer, "БОНУС", 76.dp)
    }
}

@Composable
private fun CenterText(measurer: androidx.compose.ui.text.TextMeasurer, value: String, textY: androidx.compose.ui.unit.Dp) {
    val style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, fontSize = 17.sp)
    Canvas(Modifier.fillMaxSize()) {
        val layout = measurer.measure(value, style)
        // The text is centred by subtracting half of its measured width from the canvas centre.
        // The top edge is placed at textY, not the baseline.
        drawText(layout, color = Color(0xFF101723), topLeft = Offset(center.x - layout.size.width / 2f, textY.toPx()))
    }
}
