/*
 * Shows the About screen: logo, name, version, three contact rows that pass an address to open,
 * and an update button that always calls updates. A one-time check via AppUpdates.check fills
 * remembered state, so the button label recomposes when the check finishes.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.data.AppRelease
import info.melromex.app.data.AppUpdates
import java.util.concurrent.CancellationException

@Composable
fun AboutPanel(open: (String) -> Unit, updates: () -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var checking by remember { mutableStateOf(true) }
    // Keyed on Unit, so the check runs once per entry into composition. Cancellation is rethrown
    // so leaving the panel stops it, any other failure leaves release null, and finally always
    // clears checking.
    LaunchedEffect(Unit) { try { release = AppUpdates.check(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {} finally { checking = false } }
    Panel("О приложении", close) {
        NeonLogo(58)
        Text("MELROMEX.INFO", fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text("Версия 2.4.26", color = ice)
        Action("Сайт MELROMEX", Icons.Rounded.Language) { open("https://app.example") }
        Action("Почта", Icons.Rounded.Email) { open("mailto:support@mail.example") }
        Action("Поддержка в Telegram", Icons.AutoMirrored.Rounded.Send) { open("https://t.me/example_support") }
        MelromexOutlinedButton(updates, Modifier.fillMaxWidth().remoteFocus()) {
            // The label shows the busy text while checking and offers the download for a
            // compatible release with code 50 or more. It shows the up-to-date text for code 49 or
            // lower or for an incompatible release, and the check prompt when no release came
            // back.
            Icon(Icons.Rounded.NotificationsNone, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp))
            // 49 is the version code of this build
            Text(if (checking) "Проверяем актуальность…" else release?.let { if (it.code > 49) if (AppUpdates.isCompatible(context, it)) "Доступна ${it.version} · Скачать" else "Установлена актуальная версия" else "Установлена актуальная версия" } ?: "Проверить обновления")
        }
    }
}
