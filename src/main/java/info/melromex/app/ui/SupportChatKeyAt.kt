/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package info.melromex.app.ui

import org.json.JSONObject

private class SupportChatKeyAt(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
