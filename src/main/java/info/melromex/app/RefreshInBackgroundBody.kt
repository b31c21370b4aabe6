/*
 * Runs one background refresh: optional disk load, stale-import refresh, then account refresh,
 * always clearing the refreshing flag at the end.
 */
package info.melromex.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshInBackgroundBody(viewModel: AppViewModel, loadDisk: Boolean, forceSubscription: Boolean, refreshAccount: Boolean) {
    try {
        try {
            if (loadDisk) viewModel.loadLocal()
            val imported = viewModel.mutable.value.imported
            // The import is refreshed when forced, or when it is older than 15 × 60,000 = 900,000
            // ms.
            if (imported != null && (forceSubscription || System.currentTimeMillis() - imported.updated > 15 * 60_000L)) viewModel.refreshImport(true)
            if (refreshAccount && viewModel.mutable.value.loggedIn) {
                val previousBalance = viewModel.mutable.value.balance
                viewModel.refreshAccountInternal(); viewModel.useAccountAccessInternal()
                // A message is shown only when a known earlier balance rose. For example, 500 →
                // 700 triggers it, but null → 700 does not.
                if (previousBalance != null && (viewModel.mutable.value.balance ?: 0L) > previousBalance) viewModel.inform("Оплата получена · баланс пополнен")
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not handled by the generic fallback below.
            throw e
        } catch (e: Exception) {
            // On failure, fall back to local data if the session is gone
            val hasSession = withContext(Dispatchers.IO) { viewModel.repo.hasSession() }
            if (!hasSession) viewModel.loadLocal()
        }
    } finally {
        // Runs on every exit, including cancellation.
        viewModel.mutable.value = viewModel.mutable.value.copy(refreshing = false)
    }
}
