package info.melromex.app.ui

import android.content.Context

import info.melromex.app.data.AppRelease
import info.melromex.app.data.Vault

// True only the first time a release with this code is offered; remembers it in the vault.
internal fun firstPrompt(context: Context, release: AppRelease): Boolean {
  val vault = Vault(context)
  // A missing or non-numeric stored value counts as 0.
  val last = vault.get("update.prompted")?.toIntOrNull() ?: 0
  // An equal or lower code returns false and leaves the vault unchanged.
  return (release.code > last).also {
    if (it) vault.put("update.prompted", release.code.toString())
  }
}
