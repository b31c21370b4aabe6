/*
 * Derives display titles and identity facts from account and user JSON, falling back to generic
 * labels.
 */
package info.melromex.app.data

import org.json.JSONObject

object AccountIdentity {
  private val sixDigits = Regex("[0-9]{6}")
  fun publicNumber(account: JSONObject?): String? = account?.optString("account_number")?.takeIf { it.matches(sixDigits) }
  /**
   * Username is used only when it is also exactly six digits; otherwise the plain title is
   * returned.
   */
  fun profileTitle(account: JSONObject?): String = (publicNumber(account) ?: account?.optString("username")?.takeIf { it.matches(sixDigits) })?.let { "Профиль #$it" } ?: "Профиль"
  /**
   * A blank value or the literal text "null" counts as no email.
   */
  fun email(user: JSONObject?): String? = user?.optString("email")?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
  /**
   * A null user gives false.
   */
  fun guest(user: JSONObject?): Boolean = user?.optString("auth_type") == "device" && !user.optBoolean("email_verified")
  /**
   * A zero, negative or missing id falls back to the generic title.
   */
  fun title(user: JSONObject?): String = user?.optInt("id")?.takeIf { it > 0 }?.let { "Аккаунт #$it" } ?: "Аккаунт"
}
