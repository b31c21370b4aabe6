/*
 * Shows a QR code of the given URL so the action can continue on a phone, beside instructions and
 * a button, inside a Panel whose second argument and the button both receive close. The QR bitmap
 * is computed inside remember keyed on url, so it is encoded again only when url changes.
 */
package info.melromex.app.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun TelevisionLink(url: String, close: () -> Unit) {
    val qr = remember(url) {
        val size = 420
        // The matrix is 420 by 420 and read as bits[x, y], so the pixel array is filled row by row
        // with x = index % size and y = index / size; index 421 gives x 1, y 1.
        val bits = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
        // Set modules are drawn black, the rest white
        Bitmap.createBitmap(IntArray(size * size) { index -> if (bits[index % size, index / size]) Color.BLACK else Color.WHITE }, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Panel("Продолжить на телефоне", close) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 420-pixel bitmap is scaled to a 225 dp box.
            Image(qr, "QR-код для открытия ссылки на телефоне", Modifier.size(225.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Отсканируйте QR-код камерой телефона", fontSize = 20.sp)
                Text(
                    if (url.startsWith("https://t.me/")) "Подтвердите вход в Telegram. Телевизор автоматически получит доступ к аккаунту."
                    else "Откройте страницу и выполните действие. Затем вернитесь к приложению на телевизоре.",
                    color = muted,
                    fontSize = 15.sp
                )
                MelromexOutlinedButton(close, Modifier.remoteFocus()) { Text("Готово") }
            }
        }
    }
}
