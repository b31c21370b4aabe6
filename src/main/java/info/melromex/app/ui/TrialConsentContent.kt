/*
 * Shows a consent dialog that the user cannot dismiss before the device is enrolled on a trial.
 * TrialConsent keeps the accepted flag and passes it, together with the state, the model and the
 * link opener, into consentContent. consentContent draws the two document links and a checkbox
 * row. Ticking the row sets the flag and asks the model to enrol the device with the state's legal
 * documents. After that the row stays disabled, so the request goes out once for each time the
 * dialog is composed.
 */
package info.melromex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.ui.window.Dialog
import info.melromex.app.AppState
import info.melromex.app.AppViewModel

@Composable
private fun consentContent(
  open: (String) -> Unit,
  state: AppState,
  model: AppViewModel,
  accepted: MutableState<Boolean>,
) {
  // The background fades vertically from GraphiteRaised into the surface colour behind the links
  // and the checkbox.
  Column(
    Modifier.fillMaxWidth()
      .background(Brush.verticalGradient(listOf(GraphiteRaised, colors.surface)))
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Each link passes its fixed URL to the caller's open callback and does not open anything
    // itself.
    ConsentLink("Публичная оферта") { open("https://portal.example/offer") }
    ConsentLink("Политика конфиденциальности") { open("https://portal.example/privacy") }
    // The whole row, at least 48dp tall, is the toggle target, so a tap on the label counts the
    // same as a tap on the box.
    Row(
      Modifier.fillMaxWidth()
        .heightIn(min = 48.dp)
        .toggleable(
          accepted.value,
          enabled = !state.busy && !accepted.value,
          role = Role.Checkbox,
        ) {
          // The row is disabled once the box is accepted or while the state is busy, so an untick
          // never reaches this guard and consent works one way only.
          if (it) {
            accepted.value = true
            // Turning the list into a set collapses any duplicate documents before they reach the
            // model.
            model.automaticDevice(state.legalDocuments.toSet())
          }
        },
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A null onCheckedChange makes the box display-only, so the row's toggleable is the only
      // input path.
      Checkbox(checked = accepted.value, onCheckedChange = null)
      Text("Я ознакомился и согласен с документами", fontSize = 14.sp, color = ice)
    }
  }
}

/**
 * Shown while device enrolment waits for consent to the documents. Ticking the box is the only way
 * on: it sends the consent, and the dialog goes when the stage leaves "consent".
 */
@Composable
fun TrialConsent(state: AppState, model: AppViewModel, open: (String) -> Unit) {
  // The flag survives recomposition but resets if the dialog leaves composition and comes back.
  val accepted = remember { mutableStateOf(false) }
  // The empty dismiss handler ignores back presses and outside taps, so the dialog goes only when
  // the caller stops composing it.
  Dialog(onDismissRequest = {}) {
    Column(Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(24.dp)).padding(vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Text("Пробный доступ", Modifier.padding(horizontal = 16.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = colors.text)
      Text("Чтобы подключить это устройство, примите условия сервиса.", Modifier.padding(horizontal = 16.dp), color = colors.muted)
      consentContent(open, state, model, accepted)
    }
  }
}

@Composable
fun ConsentLink(text: String, onClick: () -> Unit) =
  Text(text, Modifier.remoteFocus().clickable(role = Role.Button, onClick = onClick).padding(vertical = 6.dp), color = neon, textDecoration = TextDecoration.Underline)
