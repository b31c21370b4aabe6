/*
 * Builds the top-up panel inside a column: an optional shortfall notice, the amount card, chips
 * for the payment methods and their sub-options, the method's limits, the computed charge and a
 * pay button that calls model.topup. The caller owns all the MutableState holders. This code
 * writes only method and option, on chip clicks, and reads the rest. The methods list goes through
 * three states: null while loading, empty when there are none, or a list of JSON objects. The
 * failed flag takes priority over all three. The charge is worked out again from amount, method
 * and missing on every recomposition.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.ProductRules

import org.json.JSONObject

/**
 * A null missing means plain top-up mode with no shortfall to cover; otherwise it is the sum still
 * lacking, in the same units as the method limits.
 */
@Composable
fun ColumnScope.TopupPanelContent(
    missing: Long?,
    state: AppState,
    fixedAmount: Boolean,
    amount: MutableState<String>,
    method: MutableState<JSONObject?>,
    methods: MutableState<List<JSONObject>?>,
    failed: MutableState<Boolean>,
    option: MutableState<String?>,
    model: AppViewModel,
    open: (String) -> Unit,
) {
    if (missing != null) {
        Text(
            text = "Не хватает ${money(missing)}. Выберите способ пополнения.",
            color = muted,
        )
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        TopupAmountCard(
            state = state,
            fixedAmount = fixedAmount,
            missing = missing,
            amount = amount,
            method = method,
        )
    }
    if (!methods.value.isNullOrEmpty()) {
        Text(
            text = "Способ оплаты",
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The error text wins over the spinner, so a failed load never shows as endless loading.
    if (failed.value) {
        Text("Не удалось загрузить способы оплаты")
    } else if (methods.value == null) {
        CircularProgressIndicator()
    } else if (methods.value.isNullOrEmpty()) {
        Text(
            text = "Нет доступных способов оплаты",
            color = muted,
        )
    }
    for (item in methods.value.orEmpty()) {
        // Selection is matched by "id", so a reloaded list with new JSON objects keeps the same
        // chip selected.
        val selected = method.value?.optString("id") == item.optString("id")
        MelromexChoiceChip(
            selected = selected,
            onClick = {
                // Picking another method resets the chosen option
                method.value = item
                option.value = null
            },
            label = {
                val name = name(item)
                val text = if (isCrypto(item)) "$name • USDT" else name
                Text(text)
            },
            enabled = !state.busy,
        )
    }
    val chosen = method.value
    if (chosen != null) {
        val min = chosen.optLong("min_amount_kopeks")
        // A method with no max_amount_kopeks is treated as having no upper limit, and an absent
        // minimum reads as 0.
        val max = chosen.optLong("max_amount_kopeks", Long.MAX_VALUE)
        Text(
            text = "От ${money(min)} до ${money(max)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        val options = chosen.optJSONArray("options")
        if (options != null) {
            for (index in 0..<options.length()) {
                val choice = options.getJSONObject(index)
                val selected = option.value == choice.optString("id")
                MelromexChoiceChip(
                    selected = selected,
                    onClick = {
                        option.value = choice.optString("id")
                    },
                    label = {
                        Text(name(choice))
                    },
                    enabled = !state.busy,
                )
            }
        }
        // Unparsable input gives null, which leaves raw null and disables the button.
        val entered = ProductRules.parseMoney(amount.value)
        // With a shortfall the charge covers at least the missing sum within the method's limits;
        // otherwise the entered sum must already fit those limits.
        val raw = if (missing == null) {
            // Without a shortfall, the sum is taken only if it lies within the limits; for
            // example, 5000 with min 10000 gives null.
            entered?.takeIf { min <= it && it <= max && it > 0L }
        } else {
            entered?.let {
                // The entered sum is raised to at least the shortfall first; with missing 30000
                // and entered 20000, topupAmount receives 30000.
                ProductRules.topupAmount(maxOf(missing, it), min, max)
            }
        }
        val charge = raw ?: 0L
        // The note appears only when the charge exceeds the shortfall; for example, raw 50000
        // against missing 30000 leaves 20000 on the balance.
        val needsTopup = missing != null && raw != null && raw > missing
        if (needsTopup) {
            Text(
                text = "К оплате ${money(raw)} с учётом лимитов способа. Остаток останется на балансе.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        if (raw != null) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                TopupChargeCard(raw)
            }
        }
        // Clicks call model.topup with the same charge the button label shows, so the label and
        // the charge always match.
        OrbitButton(
            onClick = {
                model.topup(charge, chosen.getString("id"), option.value, open)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && raw != null && charge > 0L && min <= charge && charge <= max && (options == null || options.length() == 0 || option.value != null),
            content = {
                Text(if (raw == null) "Оплатить" else "Оплатить ${money(raw)}")
            },
        )
    }
    Text(
        text = "После оплаты вернитесь в приложение — баланс обновится. Подтверждение оплаты поступает от сервера.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
