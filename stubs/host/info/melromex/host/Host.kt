/*
 * The host's part of a device that Robolectric leaves out, set up before the app runs in tests and
 * in the start command: the AndroidKeyStore stand-in and an ANDROID_ID for this device.
 */
package info.melromex.host

import android.content.Context
import android.provider.Settings

object Host {
    fun prepare(context: Context, androidId: String = "5f1c2a9e7b3d4c60") {
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }
}
