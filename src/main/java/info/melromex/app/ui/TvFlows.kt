/*
 * Detects whether the app runs on a television and shows the device-pairing dialogs. isTelevision
 * caches the package-feature check and rereads the UI mode on each recomposition. TvFlows shows a
 * code login dialog while AppState has a tvRequest and an approval dialog while it has a
 * tvApproval, so both can appear together.
 */
package info.melromex.app.ui

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel

@Composable
fun isTelevision(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the feature lookup reruns only when the context changes.
    val leanback = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            context.packageManager.hasSystemFeature("android.hardware.type.television")
    }
    // The mask drops the night-mode bits, so a television with night mode on still matches.
    return leanback || (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
}

@Composable
fun TvFlows(state: AppState, model: AppViewModel) {
    state.tvRequest?.let { request ->
        CodeLoginDialog(
            request,
            state.busy,
            state.loggedIn,
            model::startTvPairing,
            model::cancelTvPairing,
        )
    }
    // Copied to a local so the non-null smart cast holds inside the dialog lambdas.
    val approval = state.tvApproval
    if (approval != null) {
        // Tapping outside still calls dismissTvApproval while busy; only the buttons are disabled.
        AlertDialog(
            onDismissRequest = model::dismissTvApproval,
            confirmButton = {
                MelromexTextButton(onClick = model::approveTv, enabled = !state.busy) { Text("Подключить") }
            },
            dismissButton = {
                MelromexTextButton(onClick = model::dismissTvApproval, enabled = !state.busy) { Text("Отмена") }
            },
            title = { Text("Подключить устройство?", fontWeight = FontWeight.W800) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Сверьте код на новом устройстве:")
                    // Groups of four joined by spaces, so "ABCDEFGHIJ" shows as "ABCD EFGH IJ".
                    Text(
                        text = approval.optString("display_code").chunked(4).joinToString(" "),
                        fontSize = 30.sp,
                    )
                    Text(
                        "Новое устройство получит доступ к вашему аккаунту и подписке. Подтверждайте только своё устройство.",
                        color = muted,
                    )
                }
            },
        )
    }
}
