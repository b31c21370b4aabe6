/*
 * True only if a non-null account has some history session with a billing id.
 */
package info.melromex.app.ui

import android.content.Context

import info.melromex.app.data.UsageHistory

internal suspend fun hasBillingHistory(context: Context, historyAccount: Long?): Boolean =
    historyAccount != null && UsageHistory.get(context).sessions(historyAccount).any { it.billingId != null }
