package info.melromex.app.ui

import android.content.Context
import android.net.Uri

import info.melromex.app.AppViewModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Экспорт настроек в файл: текст берётся у модели и пишется на IO-потоке,
// результат сообщается пользователю. Отмена корутины пробрасывается дальше.
internal suspend fun exportSettingsTo(model: AppViewModel, context: Context, uri: Uri) {
    try {
        val yaml = model.exportSettings()
        withContext(Dispatchers.IO) {
            writeExportText(context, uri, yaml)
        }
        // Reached only after the write returns, so success is never reported early.
        model.inform("Настройки сохранены")
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        model.inform("Не удалось сохранить файл")
    }
}
