package info.melromex.app.ui

import androidx.compose.runtime.ProduceStateScope

import info.melromex.app.data.UsageBucket
import info.melromex.app.data.UsageHistory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TrafficProduceState(
    private val scope: ProduceStateScope<List<UsageBucket>>,
    private val store: UsageHistory,
    private val account: Long?,
    private val start: Long,
    private val end: Long,
) : suspend (Long) -> Unit {
    // The received value only triggers a reload; the buckets are read off the main thread
    override suspend fun invoke(tick: Long) {
        // The account and range are fixed at construction and only tick changes between calls. A
        // null account has no history.
        scope.value = if (account == null) emptyList() else withContext(Dispatchers.IO) { store.traffic(account, start, end) }
    }
}
