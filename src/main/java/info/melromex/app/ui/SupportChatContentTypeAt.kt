/*
 * Adapts a per-item content type function to list indices by looking each item up in items.
 */
package info.melromex.app.ui

import org.json.JSONObject

private class SupportChatContentTypeAt(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
