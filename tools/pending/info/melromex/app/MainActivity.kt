/*
 * Build placeholder, not the app's activity: src/main/java/info/melromex/app/MainActivity.kt stays in
 * excluded-sources.txt until AppViewModel and the UI it needs compile, while UserNotifications, the
 * VPN service and QuickControls already name the class. The build copies this file into
 * target/compile-src first; once the real file is off the exclude list it overwrites this one, and
 * this file can go.
 */
package info.melromex.app

import android.app.Activity

class MainActivity : Activity()
