/*
 * Compose screens for the account lock gate, the news bell and news reader, the subscription link,
 * the extra settings and the diagnostics report. Each screen reads AppState for display and sends
 * actions to AppViewModel. Screens that load data run a suspending model call inside
 * LaunchedEffect and let cancellation pass through. Any other failure sets a flag that shows a
 * retry button or an error line. Account unlocking and the biometric switch go through the
 * callback supplied by LocalAuthenticate.
 */
package info.melromex.app.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.text.HtmlCompat
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.ExperienceRules
import info.melromex.app.data.ExpiryFormat
import info.melromex.app.data.Locations
import info.melromex.app.data.Profile
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The callback receives a result handler. With no provider, the default reports false straight
 * away, so the account never unlocks and the biometric setting never changes.
 */
val LocalAuthenticate = staticCompositionLocalOf<((Boolean) -> Unit) -> Unit> { { it(false) } }

@Composable
fun AccountGate(model: AppViewModel) {
    val authenticate = LocalAuthenticate.current
    Column(
        Modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Lock, null, Modifier.size(42.dp), tint = ice)
        Text("Аккаунт защищён", fontSize = 24.sp)
        MelromexButton(onClick = { authenticate { if (it) model.unlockAccount() } }) { Text("Открыть аккаунт") }
    }
    // The prompt is requested once, when the gate first enters composition. If it is dismissed or
    // fails, the button is the only way to try again.
    LaunchedEffect(Unit) { authenticate { if (it) model.unlockAccount() } }
}

@Composable
fun NewsBell(state: AppState, click: () -> Unit) {
    // An item is unread while its key from ExperienceRules.newsKey is missing from newsRead. The
    // same test drives the dot in NewsItemLabel.
    val unread = state.news.count { ExperienceRules.newsKey(it) !in state.newsRead }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(click, Modifier.remoteFocus()) {
            Icon(
                Icons.Rounded.NotificationsNone,
                "Новости" + if (unread > 0) ", непрочитано: $unread" else "",
            )
        }
        if (unread > 0) {
            // Only the "full" motion setting animates the badge. Its alpha swings from 0.45 to 1
            // over 1000 ms and back, and any other setting keeps it fully opaque.
            val pulse = if (LocalMotion.current == "full") {
                rememberInfiniteTransition("unread news").animateFloat(
                    0.45f,
                    1f,
                    infiniteRepeatable(tween(1000), RepeatMode.Reverse),
                    label = "news badge",
                ).value
            } else {
                1f
            }
            Canvas(Modifier.size(11.dp).align(Alignment.TopEnd)) { drawCircle(Color(0xFFFF4E69).copy(alpha = pulse)) }
        }
    }
}

@Composable
fun NewsPanel(
    state: AppState,
    model: AppViewModel,
    close: () -> Unit,
) {
    // selected is the list item being read, and detail is its fetched article. Bumping retry
    // reruns the fetch. shown caps how many list items are drawn.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    var shown by remember { mutableIntStateOf(100) }
    LaunchedEffect(Unit) { model.refreshNews(true) }
    // Keyed on both selected and retry, so choosing an article or pressing retry restarts the
    // load. detail and failed are cleared first so a previous article or error never shows under a
    // new title. Returning when selected is null leaves the list view idle.
    LaunchedEffect(selected, retry) {
        detail = null
        failed = false
        val item = selected ?: return@LaunchedEffect
        try {
            detail = model.newsArticle(item)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    // Back from an article returns to the list. Back from the list closes the panel.
    Panel(if (selected == null) "Новости MELROMEX" else "Новость", { if (selected != null) selected = null else close() }) {
        if (!state.loggedIn) Text("Войдите в аккаунт, чтобы читать новости кабинета.", color = muted) else if (selected != null) {
            // Until the article arrives, the title from the list item is shown.
            Text(detail?.optString("title") ?: selected!!.optString("title"), fontSize = 23.sp)
            if (failed) MelromexButton(onClick = { retry++ }) { Text("Повторить") } else if (detail == null) CircularProgressIndicator() else SelectionContainer { NewsPanelDetail(detail) }
        } else {
            if (state.newsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.news.isEmpty() && !state.newsLoading) Text("Опубликованных новостей пока нет или данные не получены.", color = muted)
            // With 250 items, 100 are drawn first. Each press of the button below adds 100 (200,
            // then 300), and the button disappears once shown is no longer below 250.
            state.news.take(shown).forEach { item ->
                MelromexOutlinedButton(
                    onClick = { selected = item },
                    Modifier.fillMaxWidth(),
                ) { NewsItemLabel(item, state) }
            }
            if (shown < state.news.size) MelromexButton(onClick = { shown += 100 }) { Text("Показать ещё") }
            MelromexOutlinedButton(onClick = { model.refreshNews(true) }) { Text("Обновить") }
        }
    }
}

@Composable
fun SubscriptionLinkPanel(
    id: Int,
    model: AppViewModel,
    close: () -> Unit,
) {
    var url by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // A retry resets failed but keeps any url already loaded, so a previous link stays on screen
    // while the request runs again.
    LaunchedEffect(id, retry) {
        try {
            failed = false
            url = model.subscriptionLink(id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    Panel("Ссылка на подписку", close) {
        if (failed) MelromexOutlinedButton(onClick = { retry++ }) { Text("Повторить") } else if (url == null) CircularProgressIndicator() else {
            Text("Ссылка предоставляет доступ к вашей подписке. Передавайте её только на свои устройства.", color = muted)
            Surface(
                Modifier.fillMaxWidth(),
                RoundedCornerShape(12.dp),
                GraphitePanel,
                border = BorderStroke(0.8.dp, neon.copy(0.6f)),
            ) { SubscriptionLinkBody(url) }
            MelromexButton(
                onClick = {
                    val clip = ClipData.newPlainText("Подписка MELROMEX", url)
                    clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                    model.inform("Ссылка скопирована")
                },
                Modifier.fillMaxWidth(),
            ) { Text("Скопировать ссылку") }
        }
    }
}

@Composable
fun ExtraSettings(state: AppState, model: AppViewModel, close: () -> Unit) {
    val authenticate = LocalAuthenticate.current
    // Holds "wifi" or "mobile" while the server picker for that network kind is open, and null
    // when it is closed.
    var choose by remember { mutableStateOf<String?>(null) }
    Panel("Дополнительные настройки", close) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Защита аккаунта")
                Text("Биометрия или системный PIN при открытии аккаунта", color = muted, fontSize = 12.sp)
            }
            // The new switch value is applied only after authentication reports success, and this
            // holds for turning protection on as well as off.
            Switch(state.biometric, { enabled -> authenticate { if (it) model.setBiometric(enabled) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Напоминания о подписке", Modifier.weight(1f))
            Switch(state.reminders, model::setReminders)
        }
        Text("Предпочтительные серверы применяются при подключении. Ручной выбор локации имеет приоритет.", color = muted, fontSize = 12.sp)
        listOf("wifi", "mobile").forEach { kind ->
            val preferred = if (kind == "wifi") state.preferredWifi else state.preferredMobile
            // Shows "Текущий выбор" when no server is preferred or the preferred id matches none
            // of the imported profiles.
            val name = state.imported?.profiles?.firstOrNull { it.id == preferred }?.name ?: "Текущий выбор"
            MelromexOutlinedButton(
                onClick = { choose = kind },
                Modifier.fillMaxWidth(),
            ) { ExtraSettingsChoice(kind, name) }
        }
        Text("Виджет добавляется с рабочего стола Android. Плитка MELROMEX.INFO — через редактирование шторки быстрых настроек.", color = muted, fontSize = 12.sp)
    }
    // Copied into a local val so the delegated state can be smart-cast to non-null inside the
    // picker.
    val kind = choose
    if (kind != null) {
        Panel(if (kind == "wifi") "Сервер Wi-Fi" else "Сервер мобильной сети", { choose = null }) {
            // A null preference means automatic selection for that network kind. Closing the
            // picker by resetting choose follows each pick.
            MelromexOutlinedButton(onClick = { model.setPreferred(kind, null); choose = null }) {
                Text("Автоматический выбор", fontWeight = FontWeight.Black)
            }
            val profiles = state.imported?.profiles
            // With no imported profiles, only the automatic option is listed.
            ExperienceRules.sortFavorites(profiles ?: emptyList(), state.favorites).forEach { profile ->
                MelromexOutlinedButton(
                    onClick = { model.setPreferred(kind, profile.id); choose = null },
                    Modifier.fillMaxWidth(),
                ) { ExtraSettingsProfile(profile) }
            }
        }
    }
}

@Composable
fun DiagnosticPanel(model: AppViewModel, close: () -> Unit) {
    var report by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Diagnostics run once, when the panel opens. There is no retry, so reopening the panel is the
    // only way to run them again.
    LaunchedEffect(Unit) {
        try {
            report = model.diagnostics()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = true
        }
    }
    Panel("Диагностика", close) {
        Text("Проверяем сеть, доступность кабинета и TCP-порт выбранного сервера. Ключи, пароли и ссылки подписки не включаются.", color = muted)
        // An error takes priority over the report. While neither is set, a spinner is shown.
        if (error) Text("Не удалось завершить проверку") else if (report != null) {
            SelectionContainer { DiagnosticReport(report) }
            MelromexButton(
                onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("Диагностика MELROMEX", report))
                    model.inform("Отчёт скопирован")
                },
            ) { Text("Скопировать отчёт") }
        } else CircularProgressIndicator()
    }
}

// The article's publication date and its body, with HTML reduced to plain text.
@Composable
fun NewsPanelDetail(detail: JSONObject?) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // A null detail draws an empty column.
    val item = detail ?: return@Column
    // An empty published_at counts as missing, so no date line is drawn.
    item.jsonText("published_at").ifEmpty { null }?.let { Text(ExpiryFormat.format(it), color = muted, fontSize = 12.sp) }
    // toString drops the spans HtmlCompat produces and keeps only the text.
    Text(HtmlCompat.fromHtml(item.jsonText("body"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
}

// Title and date of one news item; a dot marks it unread until its key is in newsRead.
@Composable
fun RowScope.NewsItemLabel(item: JSONObject, state: AppState) {
    Column(Modifier.weight(1f)) {
        Text(item.optString("title"), fontWeight = FontWeight.SemiBold)
        item.jsonText("published_at").ifEmpty { null }?.let { Text(ExpiryFormat.format(it), color = muted, fontSize = 12.sp) }
    }
    if (ExperienceRules.newsKey(item) !in state.newsRead) Canvas(Modifier.size(9.dp)) { drawCircle(Color(0xFFFF4E69)) }
}

@Composable
fun SubscriptionLinkBody(url: String?) =
    Text(url.orEmpty(), Modifier.padding(14.dp), fontFamily = FontFamily.Monospace, fontSize = 13.sp)

@Composable
fun DiagnosticReport(report: String?) = Text(report.orEmpty(), fontFamily = FontFamily.Monospace, fontSize = 12.sp)

@Composable
fun RowScope.ExtraSettingsChoice(kind: String, name: String) {
    Text(if (kind == "wifi") "Wi-Fi" else "Мобильная сеть", Modifier.weight(1f))
    Text(name, color = muted, maxLines = 1)
}

@Composable
fun RowScope.ExtraSettingsProfile(profile: Profile) {
    // The fixed 32 dp width keeps server names lined up whether or not a country flag is found;
    // "◎" fills the slot when it is not.
    Text(Locations.country(profile.name)?.flag ?: "◎", Modifier.width(32.dp))
    Text(profile.name.serverNameWithoutFlag(), Modifier.weight(1f), maxLines = 1)
}
