/*
 * Opens the chosen document through the content resolver and reads it as text with a cap.
 */
package info.melromex.app.ui

import android.content.Context
import android.net.Uri

import info.melromex.app.data.Repository

// Читаем выбранный файл не больше 256 KiB.
internal fun readImportText(context: Context, uri: Uri): String {
    val stream = context.contentResolver.openInputStream(uri)
    // The cap is 256 * 1024 = 262144 bytes.
    return Repository.readBounded(stream, 256 * 1024)
}
