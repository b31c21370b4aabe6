/*
 * Builds the settings hub and routes its entries. The `page` state picks either the hub list or
 * one in-place tool panel, and `close` returns to the list. Entries for app panels call
 * `model.openFeaturePanel` with a panel key and don't change `page`. Settings export and import
 * use system document pickers. An imported text is held in `incoming` until the user confirms it
 * in a dialog, which passes it to `model.importSettings`.
 */
package info.melromex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.SettingsSuggest
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material.icons.rounded.HowToVote
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import kotlinx.coroutines.launch

/**
 * The settings hub. Its own tools (extra settings, diagnostics, report, presets, favourites,
 * service check, subscription link) open in place of the list; the app's panels open through the
 * model's feature panel, as notifications open them. `account` is the account area at the top.
 */
@Composable
fun SettingsScreen(
    state: AppState,
    model: AppViewModel,
    onTvConnect: () -> Unit,
    onSupport: () -> Unit,
    onAbout: () -> Unit,
    onTab: () -> Unit,
    account: @Composable () -> Unit = {},
) {
    // Saved across recreation such as rotation, so an open tool panel stays open. A null value
    // shows the hub list.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // Passed to every tool panel as its close action.
    val close = { page = null }
    val context = LocalContext.current
    // Runs the export and import file work that starts from the picker callbacks.
    val scope = rememberCoroutineScope()
    // Text of a settings file that passed the check and waits for the user's go-ahead.
    val incoming = remember { mutableStateOf("") }
    // The callback's uri is null when the user cancels the picker, and then nothing is written.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { scope.launch { exportSettingsTo(model, context, it) } }
    }
    // `incoming` is handed over so the import step can fill it and bring up the confirmation
    // dialog below.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { importSettingsFrom(model, context, it, incoming) } }
    }
    SettingsPage {
        // Any value not listed here, null included, shows the hub list.
        when (page) {
            "extra" -> ExtraSettings(state, model, close)
            "diagnostics" -> DiagnosticPanel(model, close)
            "report" -> ReportPanel(model, close)
            "presets" -> PresetsPanel(state, model, close)
            "favorites" -> FavoritesPanel(state, model, close)
            "services" -> ServiceFinderPanel(state, model, close)
            "link" -> state.activeSubscriptionId?.let { SubscriptionLinkPanel(it, model, close) } ?: LaunchedEffect(Unit) { close() }
            else -> {
                account()
                HubLinks(onTvConnect, onSupport, onAbout, onTab, state.supportUnread)
                // mapOf keeps insertion order, so the rows appear in the order written. Each row
                // opens the model's feature panel under its key.
                mapOf(
                    "security" to ("Защита и подключение" to Icons.Rounded.Security),
                    "appearance" to ("Оформление" to Icons.Rounded.Palette),
                    "notifications" to ("Уведомления" to Icons.Rounded.NotificationsNone),
                    "devices" to ("Устройства" to DevicePairIcon),
                    "news" to ("Новости" to Icons.Rounded.Newspaper),
                    "timeline" to ("История подписки" to Icons.Rounded.Timeline),
                    "votes" to ("Голосование за локации" to Icons.Rounded.HowToVote),
                    "check-updates" to ("Проверить обновления" to Icons.Rounded.SystemUpdate),
                ).forEach { (panel, entry) -> Action(entry.first, entry.second) { model.openFeaturePanel(panel) } }
                // These rows switch `page` to a tool drawn in place. Each key here needs a
                // matching branch in the `when` above.
                mapOf(
                    "extra" to ("Дополнительные настройки" to Icons.Rounded.Tune),
                    "presets" to ("Профили подключения" to Icons.Rounded.SettingsSuggest),
                    "favorites" to ("Избранные локации" to Icons.Rounded.Star),
                    "services" to ("Проверка сервиса" to RocketIcon),
                    "diagnostics" to ("Проверить подключение" to Icons.Rounded.NetworkCheck),
                    "report" to ("Подготовить отчёт" to Icons.Rounded.Description),
                ).forEach { (tool, entry) -> Action(entry.first, entry.second) { page = tool } }
                // Shown only with an active subscription, matching the guard in the "link" branch.
                if (state.activeSubscriptionId != null) Action("Ссылка на подписку", Icons.Rounded.Link) { page = "link" }
                // The string is the file name the save picker suggests.
                Action("Экспорт настроек", Icons.Rounded.Upload) { exporter.launch("melromex-settings.json") }
                // Accepts files of either MIME type.
                Action("Импорт настроек", Icons.Rounded.Download) { importer.launch(arrayOf("application/json", "text/plain")) }
            }
        }
    }
    // Shown while `incoming` holds text. Confirming passes that text to `importSettings` and
    // clears it in the callback, and dismissing or cancelling clears it without importing.
    if (incoming.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { incoming.value = "" },
        title = { Text("Перенести настройки?") },
        text = { Text("Оформление, режимы, сервисы и профили из файла заменят текущие.", color = muted) },
        confirmButton = { TextButton({ model.importSettings(incoming.value) { incoming.value = "" } }) { Text("Перенести") } },
        dismissButton = { TextButton({ incoming.value = "" }) { Text("Отмена") } },
    )
}

/** The lighter hub shown without the account: TV connect, support, about and home. */
@Composable
fun NeonSettings(onTvConnect: () -> Unit, onSupport: () -> Unit, onAbout: () -> Unit, onTab: () -> Unit) =
    SettingsPage { HubLinks(onTvConnect, onSupport, onAbout, onTab) }

/**
 * Every hub variant shares this scrolling padded column with the page title placed before its
 * content.
 */
@Composable
private fun SettingsPage(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
) {
    // The title is part of the scrolling content, so it scrolls away with the rows.
    WinterPageTitle("Настройки")
    content()
}

/**
 * An extension on ColumnScope, so it can be called only inside a Column such as `SettingsPage`.
 */
@Composable
private fun ColumnScope.HubLinks(onTvConnect: () -> Unit, onSupport: () -> Unit, onAbout: () -> Unit, onTab: () -> Unit, unread: Int = 0) {
    Action("Подключить телевизор", QrCodeIcon, onTvConnect)
    // The unread count is appended only when it is above zero, so 3 gives "Поддержка · 3".
    // `NeonSettings` uses the default of 0 and so never shows a count.
    Action(if (unread > 0) "Поддержка · $unread" else "Поддержка", Icons.AutoMirrored.Rounded.Chat, onSupport)
    Action("О приложении", Icons.Rounded.Info, onAbout)
    Action("На главную", Icons.Rounded.Home, onTab)
}
