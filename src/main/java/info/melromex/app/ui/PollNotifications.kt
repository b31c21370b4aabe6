/*
 * Runs one notification poll through UserNotifications for a background sync.
 */
package info.melromex.app.ui

import android.content.Context

import info.melromex.app.platform.UserNotifications

internal suspend fun backgroundSync(context: Context) {
  UserNotifications.poll(context)
}
