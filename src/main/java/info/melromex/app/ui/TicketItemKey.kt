package info.melromex.app.ui

import org.json.JSONObject

private class TicketItemKey(
    val key: (JSONObject) -> Any?,
    val items: List<JSONObject>
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's key. The index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
