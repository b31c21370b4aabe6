/*
 * Reloads the news list and the user's read-news set into the view model's state. A cached result
 * is kept while the session marker is unchanged and the data is under a minute old.
 */
package info.melromex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Перезагружает индекс новостей и прочитанные, если сменился маркер сессии,
 * обновление принудительное или данные старше минуты.
 */
internal suspend fun AppViewModel.refreshNewsBody(force: Boolean, userId: Int) {
    val marker = withContext(Dispatchers.IO) { repo.sessionMarker() } ?: return
    // A non-forced call with the same marker fetched 30 s ago returns early, but at 61 s it
    // reloads.
    if (!force && newsMarker == marker && System.currentTimeMillis() - newsFetchedAt < 60_000) return
    mutable.value = mutable.value.copy(newsLoading = true)
    try {
        val data = JSONObject(repo.api("/native/news-index"))
        val arr = data.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }
        val read = withContext(Dispatchers.IO) {
            repo.vault.get("news.read.$userId")?.let { s ->
                JSONArray(s).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
            } ?: emptySet()
        }
        // Результат применяется, только если сессия не сменилась за время загрузки
        val currentMarker = withContext(Dispatchers.IO) { repo.sessionMarker() }
        if (currentMarker == marker) {
            mutable.value = mutable.value.copy(news = items, newsRead = read)
            newsMarker = marker
            newsFetchedAt = System.currentTimeMillis()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being handled as a load
        // error.
        throw e
    } catch (e: Exception) {
        // Background refresh failures stay silent, and only a forced refresh shows a message.
        if (force) inform(safeMessage(e))
    } finally {
        // This runs on success, failure and cancellation, so the loading flag is cleared.
        mutable.value = mutable.value.copy(newsLoading = false)
    }
}
