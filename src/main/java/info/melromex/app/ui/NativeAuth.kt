/*
 * Renders the sign-in helper form picked by the `state.authPanel` string and hands each submission
 * to the view model. Form fields live in remembered local state keyed by the panel, so switching
 * panels resets them. For "register", a launched effect loads the legal requirement from the model
 * and can be retried. Submit buttons stay disabled while `state.busy` is set, and the register and
 * reset actions clear the typed passwords right after calling the model.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import info.melromex.app.AppState
import info.melromex.app.AppViewModel

import java.util.concurrent.CancellationException

@Composable
fun NativeAuthPanel(state: AppState, model: AppViewModel, open: (String) -> Unit) {
    // With no panel set, nothing is drawn and no effect starts.
    val panel = state.authPanel ?: return
    // Keying on `panel` reseeds email from `state.authEmail` and empties both password fields
    // whenever the panel changes.
    var email by remember(panel) { mutableStateOf(state.authEmail) }
    var password by remember(panel) { mutableStateOf("") }
    var confirm by remember(panel) { mutableStateOf("") }
    // Also keyed on `authToken`, so a new token arriving in state replaces whatever code was
    // typed.
    var code by remember(panel, state.authToken) { mutableStateOf(state.authToken) }
    // Null means the legal documents are not loaded yet, and an empty list means none were listed.
    // This state is not keyed on the panel, so it survives panel switches.
    var documents by remember { mutableStateOf<List<String>?>(null) }
    var legalError by remember { mutableStateOf(false) }
    var legalRequired by remember { mutableStateOf(true) }
    var accepted by remember { mutableStateOf(false) }
    // Incrementing this counter restarts the effect below, which is how the retry button works.
    var attempt by remember { mutableIntStateOf(0) }
    // Runs again whenever the panel or the attempt count changes, and only the register panel
    // fetches anything.
    LaunchedEffect(panel, attempt) {
        if (panel == "register") {
            try {
                legalError = false
                val legal = model.legalRequirement()
                // A missing "required" flag counts as required.
                legalRequired = legal.optBoolean("required", true)
                val required = legal.optJSONArray("documents")
                // A missing "documents" array becomes an empty list, and every entry is read by
                // index as a string.
                documents = if (required == null) emptyList() else List(required.length()) { required.getString(it) }
            } catch (cancellation: CancellationException) {
                // Rethrown so that leaving the composition or changing a key cancels the load
                // instead of showing the retry button.
                throw cancellation
            } catch (_: Exception) {
                // Any other failure leaves `documents` as it was and shows the retry button.
                legalError = true
            }
        }
    }
    // The else branch covers "reset" and any unrecognised panel name.
    val title = when (panel) {
        "register" -> "Регистрация"
        "verify" -> "Подтвердить почту"
        "verify-link" -> "Подтвердить почту"
        "forgot" -> "Восстановить пароль"
        else -> "Новый пароль"
    }
    Panel(title, model::closeAuthPanel) {
        when (panel) {
            "register" -> {
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Почта") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                // Input is cut to 128 characters, so a longer paste keeps only its first 128.
                OutlinedTextField(password, { password = it.take(128) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                OutlinedTextField(confirm, { confirm = it.take(128) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Повторите пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // The retry button takes priority over the spinner, and neither is shown once
                // loading succeeds.
                if (legalError) MelromexOutlinedButton(onClick = { attempt += 1 }) { Text("Повторить проверку") }
                else if (documents == null) CircularProgressIndicator()
                documents.orEmpty().forEach { document ->
                    val url = if (document == "privacy_policy") "https://account.service.example/privacy" else "https://account.service.example/offer"
                    MelromexTextButton(onClick = { open(url) }) {
                        Text(if (document == "privacy_policy") "Политика конфиденциальности" else "Публичная оферта")
                    }
                }
                // The checkbox is shown only when acceptance is required.
                if (legalRequired) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !state.busy)
                    Text("Я ознакомился и согласен с документами", Modifier.weight(1f))
                }
                // Enabled only when the email is non-blank, the password has at least 8 characters
                // and matches the confirmation, the documents loaded without error, and consent is
                // given if required. A 7-character password keeps the button disabled.
                MelromexButton({
                    // Document ids are sent only when the box is ticked, so an optional, unticked
                    // consent sends an empty set.
                    val ids = if (accepted) documents.orEmpty().toSet() else emptySet()
                    model.registerEmail(email, password, ids)
                    password = ""
                    confirm = ""
                }, Modifier.fillMaxWidth(), enabled = !state.busy && email.isNotBlank() && password.length >= 8 && password == confirm && documents != null && !legalError && (!legalRequired || accepted)) { Text("Создать аккаунт") }
            }
            "verify" -> {
                Text(if (state.authEmail.isBlank()) "Введите шестизначный код из письма" else "Введите шестизначный код из письма на ${state.authEmail}", color = muted)
                if (state.meteredAccess) Text("После подтверждения начислим стартовый бонус 10 ₽.", color = muted)
                // Keeps only digits, up to six, so typing "12a34567" yields "123456".
                OutlinedTextField(code, { code = it.filter { char -> char in '0'..'9' }.take(6) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Код из письма") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                MelromexButton({ model.confirmVerificationCode(code) }, Modifier.fillMaxWidth(), enabled = !state.busy && code.length == 6) { Text("Подтвердить") }
                MelromexOutlinedButton(model::resendVerificationCode, enabled = !state.busy) { Text("Повторить письмо") }
            }
            "verify-link" -> {
                Text("Подтвердите почту по ссылке из письма.", color = muted)
                // There is no input field here, so the code comes only from `state.authToken`, and
                // the button stays disabled while the token is blank.
                MelromexButton({ model.verifyEmail(code) }, Modifier.fillMaxWidth(), enabled = !state.busy && code.isNotBlank()) { Text("Подтвердить") }
            }
            "forgot" -> {
                Text("Укажите почту аккаунта. Мы отправим ссылку для смены пароля.", color = muted)
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Почта") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                MelromexButton({ model.forgotPassword(email) }, Modifier.fillMaxWidth(), enabled = !state.busy && email.isNotBlank()) { Text("Отправить ссылку") }
                // Switching to "reset" re-keys the remembered fields, which reseeds email and
                // clears the passwords.
                MelromexOutlinedButton({ model.openAuthPanel("reset") }) { Text("Ввести код из письма") }
            }
            else -> {
                Text("Вставьте ссылку из письма и задайте новый пароль.", color = muted)
                // Not filtered or trimmed, so the pasted link is sent to the model exactly as
                // entered.
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Ссылка из письма") })
                OutlinedTextField(password, { password = it.take(128) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Новый пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(confirm, { confirm = it.take(128) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("Повторите пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // The model receives the current password before the local fields are cleared.
                MelromexButton({
                    model.resetPassword(code, password)
                    password = ""
                    confirm = ""
                }, Modifier.fillMaxWidth(), enabled = !state.busy && code.isNotBlank() && password.length >= 8 && password == confirm) { Text("Сменить пароль") }
            }
        }
    }
}
