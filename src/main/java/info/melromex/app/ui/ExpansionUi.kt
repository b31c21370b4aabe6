/*
 * Compose screens for security settings, subscription history and location voting, plus an
 * animated success mark. The settings panel hands string keys to the `open` callback and passes
 * switch changes to `model.advanced`, reading current values from the `state.personal` JSON. The
 * history and voting panels each fetch JSON through `model.expansion` inside a `LaunchedEffect`
 * keyed on an integer counter, so bumping the counter re-runs the request. `CancellationException`
 * is rethrown so that leaving the composition is not shown as a load failure.
 */
package info.melromex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.ExpiryFormat
import info.melromex.app.data.SubscriptionDays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SecuritySettings(state: AppState, model: AppViewModel, open: (String) -> Unit, reconnect: () -> Unit, close: () -> Unit) = Panel("Защита и подключение", close) {
    MelromexButton({ open("protection") }, Modifier.fillMaxWidth()) { Text("Защита соединения") }
    MelromexButton({ open("lockdown") }, Modifier.fillMaxWidth()) { Text("Блокировать небезопасную сеть") }
    MelromexButton({ open("split") }, Modifier.fillMaxWidth()) { Text("Приложения в обход VPN") }
    MatteCard {
        Text("Фильтр рекламы и трекеров", fontWeight = FontWeight.Bold)
        // `optBoolean` gives false when the key is absent, so the switch shows off until a value
        // exists. The switch only moves once `state` changes after `model.advanced` handles the
        // toggle.
        Switch(state.personal.optBoolean("clean_dns"), { model.advanced("clean_dns", it) })
        Text("DNS AdGuard блокирует известные рекламные, трекинговые и вредоносные домены. Некоторые объявления и приложения со своим DNS обходят фильтр.", color = muted, fontSize = 12.sp)
    }
    MatteCard {
        Text("Stealth · TLS / Reality", fontWeight = FontWeight.Bold)
        Switch(state.personal.optBoolean("stealth"), { model.advanced("stealth", it) })
        Text("Разрешает подключение только к серверам подписки с TLS или Reality на порту 443. Использует их серверные настройки; не гарантирует нераспознаваемость VPN.", color = muted, fontSize = 12.sp)
    }
    WifiProtectionCard(state, model)
    MelromexButton(reconnect, Modifier.fillMaxWidth()) { Text("Обновить подключение") }
}

@Composable
fun TimelinePanel(model: AppViewModel, close: () -> Unit) {
    // `retry` is the effect key; incrementing it restarts the fetch below.
    var response by remember { mutableStateOf<JSONObject?>(null) }; var failed by remember { mutableStateOf(false) }; var retry by remember { mutableIntStateOf(0) }
    // `failed` is cleared before each attempt, but `response` is not, so earlier data stays on
    // screen while a retry runs.
    LaunchedEffect(retry) { failed=false; try { response = model.expansion("subscription-timeline") } catch (error: CancellationException) { throw error } catch (_: Exception) { failed=true } }
    Panel("История подписки", close) {
        // The spinner shows only while there is neither a response nor a failure.
        if (failed) MelromexButton({ retry++ }) { Text("Повторить") } else if (response == null) CircularProgressIndicator()
        // A missing or non-array `items` becomes an empty array, so the loop draws nothing.
        val items = response?.optJSONArray("items") ?: JSONArray()
        // The empty-state text needs a loaded response, so it does not flash while loading or
        // after a failure.
        if (response != null && items.length() == 0) Text("Начислений пока нет", color = muted)
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            MatteCard {
                Text(item.optString("title"), fontWeight = FontWeight.Bold)
                // Days and amount are shown only when their keys exist; `getLong` throws if the
                // value is present but not numeric.
                if (item.has("days")) Text("+${SubscriptionDays.label(item.getLong("days"))}", color = neon, fontSize = 23.sp)
                if (item.has("amount_kopeks")) Text(money(item.getLong("amount_kopeks")), color = neon, fontSize = 21.sp)
                // A blank description maps to null, which skips the text entirely.
                item.optString("description").ifBlank { null }?.let { Text(it, color = muted, fontSize = 12.sp) }
                if (item.optString("status") == "reserved") Text("Сохранено до появления доступной подписки", color = muted, fontSize = 12.sp)
                Text(ExpiryFormat.format(item.optString("created_at")), color = muted, fontSize = 12.sp)
            }
        }
        Text("Для старых платежей срок показывается только тогда, когда он сохранён в описании операции.", color = muted, fontSize = 12.sp)
    }
}

@Composable
fun VotesPanel(model: AppViewModel, close: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }; var error by remember { mutableStateOf(false) }; var revision by remember { mutableIntStateOf(0) }; var busy by remember { mutableStateOf(false) }; val scope = rememberCoroutineScope()
    // Same load pattern as the history panel: `revision` is the effect key, and a vote also bumps
    // it to reload the counts.
    LaunchedEffect(revision) { error=false; try { data = model.expansion("location-votes") } catch (failure: CancellationException) { throw failure } catch (_: Exception) { error=true } }
    Panel("Какая локация следующая?", close) {
        Text("Один голос на аккаунт. Выбор можно изменить, пока голосование открыто.", color = muted, fontSize = 13.sp)
        if (error) MelromexButton({ revision++ }) { Text("Повторить") } else if (data == null) CircularProgressIndicator()
        val items = data?.optJSONArray("items") ?: JSONArray()
        if (data != null && items.length()==0) Text("Новые голосования скоро появятся")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            MatteCard {
                Text(item.getString("title"), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text("Голосов: ${item.optInt("votes")}", color = muted)
                // Unlisted statuses, including "voting", fall through to the open-voting label.
                Text(when(item.getString("status")){"planned" -> "Запланировано"; "launching" -> "Готовим запуск"; "available" -> "Уже доступно"; else -> "Голосование открыто"}, color = neon)
                // Only "voting" items get a button. `busy` is shared, so all vote buttons are
                // disabled while any request is running, and `finally` re-enables them on every
                // outcome. A successful post bumps `revision`, and the refetched `selected` code
                // then decides which item shows the checkmark label.
                if (item.getString("status") == "voting") MelromexButton({ scope.launch { busy=true; try { model.expansion("location-votes", JSONObject().put("code", item.getString("code"))); revision++ } catch (failure: CancellationException) { throw failure } catch (_: Exception) { model.inform("Не удалось сохранить голос") } finally { busy=false } } }, enabled = !busy) { Text(if (data?.optString("selected") == item.getString("code")) "✓ Ваш голос" else "Проголосовать") }
            }
        }
    }
}

@Composable
fun SuccessEmblem() {
    // A single 0→1 progress value drives both the fading ring and the check.
    val progress = remember { Animatable(0f) }
    val motion = LocalMotion.current
    val tint = neon
    // `Unit` as the key makes this run once each time the emblem enters composition. With motion
    // "off", a zero-length tween jumps straight to the final frame.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(if (motion == "off") 0 else 650)) }
    Canvas(Modifier.size(54.dp)) {
        val value = progress.value
        // The ring grows while fading out. At 0 its alpha is 0.5 and its radius is 0.25 of the
        // shorter side; at 1 its alpha is 0 and its radius is 0.48, about 25.9dp on the 54dp
        // canvas.
        drawCircle(tint.copy(alpha = 0.50f * (1f - value)), radius = size.minDimension * (.25f + .23f*value), style = Stroke(2.dp.toPx()))
        // The check is drawn as fractions of the canvas size so it scales with it, and its alpha
        // equals progress, so it fades in as the ring fades out.
        drawPath(Path().apply { moveTo(size.width*.24f, size.height*.52f); lineTo(size.width*.43f, size.height*.70f); lineTo(size.width*.77f, size.height*.30f) }, tint.copy(alpha = value), style = Stroke(4.dp.toPx(), cap = StrokeCap.Round))
    }
}
