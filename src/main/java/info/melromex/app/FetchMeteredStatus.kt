package info.melromex.app

import info.melromex.app.data.MeteredOffer
import java.util.concurrent.CancellationException

/**
 * Status of the metered offer for the balance card. null when it can't be
 * read. CancellationException is rethrown so cancellation is not swallowed.
 */
internal suspend fun AppViewModel.fetchMeteredStatus(): MeteredOffer? = try {
    readMeteredOffer()
} catch (e: CancellationException) {
    // This must come before the Exception catch, which would otherwise turn cancellation into
    // null.
    throw e
} catch (e: Exception) {
    null // no status is OK: the card remains without a "daily price"
}
