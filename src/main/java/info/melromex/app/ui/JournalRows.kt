/*
 * Suspends while loading the local history journal entries for this context.
 */
package info.melromex.app.ui

import android.content.Context

import info.melromex.app.data.LocalHistory

import org.json.JSONObject

suspend fun Context.journalRows(): List<JSONObject> = LocalHistory(this).journal()
