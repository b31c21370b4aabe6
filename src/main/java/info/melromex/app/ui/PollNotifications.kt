package info.melromex.app.ui

import android.content.Context

import info.melromex.app.platform.UserNotifications

/**
 * There is no catch here, so whatever poll throws reaches the caller.
 */
private suspend fun pollNotifications(context: Context) {
  UserNotifications.poll(context)
}
