/*
 * Draws one support-chat message taken from a list of JSON objects as a rounded bubble. Messages
 * whose "role" is "user" sit at the right in the primary-container color, and all others sit at
 * the left in the surface-variant color. TicketMessageContent fills the bubble.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class TicketMessageItem(val items: List<JSONObject>) {
    @Composable
    fun Content(index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        // optString gives an empty string when "role" is missing, so such messages are drawn as
        // non-user.
        val user = item.optString("role") == "user"
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (user) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The 520dp cap applies before the 86% fill, so a 400dp row gives a 344dp bubble and
            // an 800dp row gives 0.86 × 520 = 447.2dp.
            Surface(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(.86f),
                shape = MaterialTheme.shapes.large,
                color = if (user) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            ) {
                TicketMessageContent(user, item)
            }
        }
    }
}
