/*
 * Reads the per-day traffic history stored locally for the given context.
 */
package info.melromex.app.ui

import android.content.Context
import info.melromex.app.data.LocalHistory
import org.json.JSONObject

internal suspend fun loadTrafficHistory(context: Context): JSONObject = LocalHistory(context).days()
