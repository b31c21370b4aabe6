/*
 * Shows a dialog that offers an app update and drives it through checking, downloading and
 * installing. The dialog uses the release passed in, or fetches one through AppUpdates.check when
 * none is given or a retry is asked for. Compose state ties the pieces together: incrementing
 * loadGeneration re-runs the check, progress switches the screen to a blocking download window,
 * and readyCode remembers a finished download. When install permission is missing, the confirm
 * button first opens system settings, and the settings result starts the download.
 */
package info.melromex.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import info.melromex.app.data.AppRelease
import info.melromex.app.data.AppUpdates
import info.melromex.app.data.ReleaseChanged
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun UpdatePrompt(release: AppRelease?, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on release, so a new argument replaces any release fetched earlier.
    var info by remember(release) { mutableStateOf(release) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds -1 while idle and the download percentage while a download runs.
    var progress by remember { mutableIntStateOf(-1) }
    // Incrementing this re-runs the LaunchedEffect below, which re-checks for updates.
    var loadGeneration by remember { mutableIntStateOf(0) }
    // Saveable, so after a configuration change the button can still say install for a release
    // already downloaded; 0 means nothing is downloaded.
    var readyCode by rememberSaveable { mutableIntStateOf(0) }

    // Downloads the current release and starts the installer; a negative progress means idle.
    fun launchInstall(requestPermission: () -> Unit) {
        // Returns early when there is no release or a download is already running, so a second tap
        // cannot start a parallel download.
        val update = info?.takeIf { progress < 0 } ?: return
        progress = 0
        error = null
        scope.launch {
            try {
                val file = AppUpdates.download(ctx, update) { progress = it }
                // Set before installing, so the label reads install if the installer is left
                // without finishing.
                readyCode = update.code
                // Permission may be revoked during the download, so it is checked again here.
                if (AppUpdates.canInstall(ctx)) AppUpdates.install(ctx, file)
                else requestPermission()
            } catch (_: ReleaseChanged) {
                // The release changed on the server, so the stale one is dropped and a fresh check
                // is triggered; loadGeneration is no longer 0, so the skip in the effect does not
                // apply.
                readyCode = 0
                info = null
                loadGeneration++
            } catch (e: CancellationException) {
                // Rethrown so that leaving composition really cancels the coroutine instead of
                // showing an error.
                throw e
            } catch (e: Exception) {
                // Only messages starting with one of four fixed prefixes are shown as they are;
                // any other message, or none, becomes the generic text.
                val clear = e.message?.startsWith("Файл") == true ||
                    e.message?.startsWith("Android") == true ||
                    e.message?.startsWith("Подпись") == true ||
                    e.message?.startsWith("Недостаточно") == true
                error = e.message?.takeIf { clear } ?: "Не удалось скачать или открыть обновление. Попробуйте ещё раз."
            } finally {
                // Runs on every outcome, so the progress window always gives way to the dialog
                // again.
                progress = -1
            }
        }
    }

    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Reached after returning from the settings screen; an empty lambda is passed so a refused
        // permission does not reopen settings in a loop.
        if (AppUpdates.canInstall(ctx)) {
            launchInstall {}
        } else {
            error = "Разрешите установку для MELROMEX и нажмите «Установить»."
        }
    }
    LaunchedEffect(loadGeneration, release) {
        // When a release was passed in, the first run skips the network check; for example, with
        // generation 0 and a release it returns, and after one retry (generation 1) it checks.
        if (loadGeneration == 0 && release != null) return@LaunchedEffect
        try {
            info = AppUpdates.check(ctx)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = "Не удалось проверить обновления. Проверьте интернет и повторите."
        }
    }
    // A release counts as incoming only when its code is above 49; otherwise a non-null info shows
    // as up to date.
    val incoming = info?.takeIf { it.code > 49 }
    val compatible = incoming?.let { AppUpdates.isCompatible(ctx, it) } ?: false
    // While downloading, the progress window replaces the whole dialog.
    if (progress >= 0) {
        DownloadProgressWindow(progress)
        return
    }
    AlertDialog(
        onDismissRequest = { if (progress < 0) close() },
        confirmButton = {
            val downloaded = incoming != null && readyCode == incoming.code
            Button(
                enabled = incoming == null || compatible,
                onClick = {
                    when {
                        // With no incoming release the button works as a retry: it clears the
                        // error and re-runs the check.
                        incoming == null -> {
                            error = null
                            loadGeneration++
                        }
                        // Permission granted: download now, and open settings only if permission
                        // is gone by the time the download ends.
                        AppUpdates.canInstall(ctx) -> launchInstall {
                            settingsLauncher.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${ctx.packageName}")
                                )
                            )
                        }
                        else -> settingsLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${ctx.packageName}")
                            )
                        )
                    }
                }
            ) { Text(if (downloaded) "Установить" else if (compatible) "Обновить" else "Повторить") }
        },
        dismissButton = {
            TextButton(
                onClick = close,
                enabled = progress < 0
            ) { Text("Закрыть") }
        },
        title = { Text("Установить обновление") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Установлена версия 2.4.26", color = muted)
                // No incoming release, no info and an error leave only the error text below.
                when {
                    incoming != null -> {
                        Text("Доступна версия ${incoming.version}")
                        if (compatible && incoming.notes.isNotBlank()) Text(incoming.notes, color = muted)
                        if (!compatible) Text("Эта версия подписана другим ключом и не установится поверх текущей.", color = muted)
                    }
                    info != null -> Text("У вас актуальная версия")
                    // A spinner shows while the first check is still pending.
                    error == null -> CircularProgressIndicator()
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/**
 * Full-screen dialog that ignores back presses and outside taps, so it can only close when
 * progress returns to -1.
 */
@Composable
private fun DownloadProgressWindow(progress: Int) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // Inset padding keeps the card clear of system bars, and it sits at the top center.
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The card fills the width up to 420dp.
            Surface(
                Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = GraphiteRaised,
                border = BorderStroke(1.dp, SurfaceStroke)
            ) { DownloadProgressContent(progress) }
        }
    }
}

@Composable
private fun DownloadProgressContent(progress: Int) = Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("Загрузка обновления · $progress%")
    // The percentage is scaled to 0..1 for the bar, for example 37 becomes 0.37f.
    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
}
