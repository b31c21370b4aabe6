package info.melromex.app

import info.melromex.app.data.ApiException
import info.melromex.app.data.ProductRules
import java.io.IOException
import org.json.JSONObject

/**
 * Buys (or extends) a tariff. The body always carries tariff_id, period_days
 * and [checkoutId]; quote_id from [quote] is added when present, and so is
 * the device limit chosen in the quote.
 *
 * A 402 from the server goes to [onMissing] with the missing amount, taken
 * from the error details or, failing that, from the quote. A transport error
 * means the purchase may or may not have gone through: [onDone] is called
 * and a message asks the user to refresh before paying again. Other API
 * errors propagate to the caller.
 *
 * @param onMissing    called with the missing amount on 402; null → the error
 *                     is rethrown
 * @param onDone       called after a successful purchase or a transport error
 */
internal suspend fun AppViewModel.purchaseTariff(
    tariffId: Int,
    periodDays: Int,
    checkoutId: String,
    quote: JSONObject,
    onMissing: ((Long) -> Unit)?,
    onDone: () -> Unit
) {
    val body = JSONObject()
        .put("tariff_id", tariffId)
        .put("period_days", periodDays)
        .put("checkout_id", checkoutId)
    quote.let {
        if (it.has("quote_id")) body.put("quote_id", it.getString("quote_id"))
        // A quote with a chosen device count: send the limit with the purchase
        (it.optJSONObject("device_selection"))
            ?.optInt("effective_limit", 0)
            ?.takeIf { it > 0 }
            ?.let { body.put("selected_device_limit", it) }
    }
    try {
        repo.api("/subscription/purchase-tariff", body)
    } catch (e: ApiException) {
        // 402: not enough balance; the missing amount opens the top-up dialog
        if (e.status == 402 && onMissing != null) {
            // A zero or negative amount from the details falls back to the quote, so a details
            // object without the field still opens the top-up dialog.
            val missing = e.details?.let { ProductRules.missing(it, mutable.value.balance) }
                ?.takeIf { it > 0 }
                ?: ProductRules.missing(quote, mutable.value.balance)
            // If neither source gives a positive amount, the 402 is rethrown like any other error.
            if (missing > 0) {
                onMissing(missing)
                // Returning here skips the account refresh, the success message and onDone.
                return
            }
        }
        throw e
    } catch (e: IOException) {
        // onDone runs before the throw, so the caller is released even though the error still
        // reaches it; status 0 marks a missing response rather than a server status.
        onDone()
        throw ApiException(0, "Ответ на покупку не получен. Обновите подписки и баланс перед повторной оплатой")
    }
    // The account is refreshed before onDone, so the caller sees the post-purchase state.
    refreshAccountInternal()
    inform("Подписка оформлена")
    onDone()
}
