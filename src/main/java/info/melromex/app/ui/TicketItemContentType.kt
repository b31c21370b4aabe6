package info.melromex.app.ui

import org.json.JSONObject

private class TicketItemContentType(
    val contentType: (JSONObject) -> Any?,
    val items: List<JSONObject>
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type. The index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
