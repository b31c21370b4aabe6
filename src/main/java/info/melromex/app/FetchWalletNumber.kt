package info.melromex.app

import info.melromex.app.data.AccountIdentity
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Public account number for the wallet/top-up card. A failed request gives
 * null, so the card simply won't show the number; cancellation is rethrown.
 */
internal suspend fun AppViewModel.fetchWalletNumber(): String? = try {
    // A malformed body also lands in the Exception catch and gives null.
    AccountIdentity.publicNumber(JSONObject(repo.api("/native/account/number")))
} catch (e: CancellationException) {
    // This is checked before Exception so cancellation still stops the coroutine.
    throw e
} catch (e: Exception) {
    null
}
