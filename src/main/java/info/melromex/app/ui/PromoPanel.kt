/*
 * Shows a panel where the user enters a promo code and turns the server's reply into a message.
 * Typing clears the previous result. Pressing the button calls model.activatePromo in a coroutine,
 * picks a success message from the response fields, then refreshes the model. Any failure other
 * than cancellation is passed to rewardError, which maps known ApiException codes to text and
 * falls back to a generic connection message. The busy flag blocks closing, editing and the button
 * until the request finishes.
 */
package info.melromex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

// Maps an API error code to a user-facing message.
fun rewardError(e: Exception): String = when ((e as? ApiException)?.code) {
    "rate_limited", "daily_limit" -> "Слишком много запросов. Попробуйте позже."
    "expired", "reward_offer_expired" -> "Срок действия подарка истёк."
    "account_unavailable" -> "Аккаунт недоступен. Обратитесь в поддержку."
    "friend_bonus_already_received", "friend_code_already_used", "friend_referrer_assigned" -> "К этому аккаунту уже привязан пригласивший. Повторный бонус недоступен."
    "used", "already_used_by_user" -> "Этот промокод уже использован."
    "friend_code_cycle" -> "Этот код нельзя применить к вашему аккаунту."
    "wheel_no_attempts" -> "Попытки на сегодня закончились. Новая бесплатная попытка — после полуночи по Москве."
    "friend_code_invalid", "not_found" -> "Промокод не найден. Проверьте написание."
    "active_discount_exists" -> "У вас уже есть активная скидка. Используйте её перед активацией новой."
    "friend_code_self" -> "Свой промокод использовать нельзя."
    else -> "Не удалось выполнить запрос. Проверьте интернет и попробуйте ещё раз."
}

@Composable fun PromoPanel(state: AppState, model: AppViewModel, close: () -> Unit) {
    // Input is cut to 50 characters, and the code is sent untrimmed even though the enable check
    // trims it.
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // success stays true until the text changes. While it is true the button stays disabled and
    // the message is shown in the success color.
    var success by remember { mutableStateOf(false) }
    // The scope belongs to the composition, so leaving the panel cancels a request that is still
    // running.
    val scope = rememberCoroutineScope()
    // Dismissing the panel is ignored while a request is in progress.
    Panel("Ввести промокод", { if (!busy) close() }) {
        Icon(TicketIcon, null, Modifier.size(52.dp).align(Alignment.CenterHorizontally), tint = neon)
        Text("Введите личный промокод друга или промокод MELROMEX", color = muted)
        // Each edit resets message and success, so an old result never sits beside new text.
        OutlinedTextField(code, { code = it.take(50); message = null; success = false }, Modifier.fillMaxWidth(), label = { Text("Промокод") }, singleLine = true, enabled = !busy)
        // The prefix is checked after trimming and without regard to case, so " melromex-abc"
        // matches.
        if (code.trim().startsWith("MELROMEX-", ignoreCase = true)) Surface(shape = RoundedCornerShape(9.dp), color = MaterialTheme.colorScheme.secondaryContainer, border = BorderStroke(1.dp, neon)) {}
        message?.let { Text(it, color = if (success) ice else MaterialTheme.colorScheme.error) }
        // The button is enabled only when nothing is busy, the trimmed code has at least 3
        // characters and no code has succeeded yet.
        MelromexButton({
            busy = true; message = null; scope.launch {
                try {
                    val response = model.activatePromo(code)
                    // select_subscription comes back inside a normal response rather than as an
                    // exception. It leaves success false, so the user can retry.
                    if (response.optString("error") == "select_subscription") {
                        message = "Выберите подписку в аккаунте, затем примените промокод ещё раз."
                    } else {
                        // For example, status "applied" with referrer_applied true gives the
                        // message that both users got 7 days. An unknown status uses
                        // bonus_description unless it is blank or the text "null".
                        success = true; message = when (response.optString("status")) {
                            "reserved" -> if (response.optBoolean("referrer_applied")) "Другу добавлено 7 дней, ваши 7 дней сохранены до появления доступной подписки." else "По 7 дней сохранено вам и другу до появления доступной подписки."
                            "already_applied" -> "Этот код уже применён. Повторного начисления нет."
                            "applied" -> if (response.optBoolean("referrer_applied")) "Вам и другу добавлено по 7 дней." else "Вам добавлено 7 дней. Другу 7 дней сохранено до появления доступной подписки."
                            else -> response.optString("bonus_description").takeIf { it.isNotBlank() && it != "null" } ?: "Промокод применён"
                        }
                        // The refresh runs only after a success message has been set.
                        model.refresh()
                    }
                } catch (e: CancellationException) {
                    // Rethrowing keeps a cancelled request from being shown as an error, and
                    // finally still clears busy.
                    throw e
                } catch (e: Exception) {
                    // Any other exception is turned into text by rewardError.
                    message = rewardError(e)
                } finally { busy = false }
            }
        }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy && code.trim().length >= 3 && !state.busy && !success) {
            // The label changes while the request runs.
            Text(if (busy) "Применяем…" else "Применить промокод")
        }
        // This is a static hint that is always shown below the button.
        Text("Один код приглашения на аккаунт. Свой код использовать нельзя.", color = muted, fontSize = 12.sp)
    }
}
