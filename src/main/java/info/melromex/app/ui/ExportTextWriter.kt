package info.melromex.app.ui

import android.content.Context
import android.net.Uri

// Запись текстовой выгрузки в выбранное пользователем место. Если поток
// открыть нельзя, бросается IllegalStateException; ошибки ловятся
// в вызывающем обработчике.
internal suspend fun writeExportText(context: Context, uri: Uri, text: String) {
    // The elvis fires only when no stream opens, since the write itself yields Unit, never null.
    context.contentResolver.openOutputStream(uri)?.use {
        it.write(text.toByteArray(Charsets.UTF_8))
    } ?: error("Нет доступа к файлу")
}
