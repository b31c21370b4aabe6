package info.melromex.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import info.melromex.app.AppViewModel
import info.melromex.app.data.SuiteRules

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Читаем файл на IO-потоке и проверяем его локальным SuiteRules.parseSettings.
// Валидный текст кладётся в поле импорта, невалидный отклоняется с сообщением.
internal suspend fun importSettingsFrom(
    model: AppViewModel,
    context: Context,
    uri: Uri,
    incoming: MutableState<String>,
) {
    try {
        val yaml = withContext(Dispatchers.IO) { readImportText(context, uri) }
        // The result is dropped. This call only throws on bad text, and it runs before the field
        // is set.
        SuiteRules.parseSettings(yaml)
        incoming.value = yaml
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation is not reported as an unsupported file.
        throw cancellation
    } catch (e: Exception) {
        model.inform("Файл настроек не поддерживается")
    }
}
