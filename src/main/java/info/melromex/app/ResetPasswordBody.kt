package info.melromex.app

import info.melromex.app.data.AuthLinks

/** Сброс пароля по token/ссылке: token → close panel → сообщение. */
internal suspend fun AppViewModel.resetPasswordBody(value: String, password: String) {
    // No reset token found in the value fails before any request.
    val token = AuthLinks.token(value, "reset") ?: throw IllegalArgumentException()
    repo.resetPassword(token, password)
    closeAuthPanel()
    inform("Пароль изменён. Войдите с новым паролем")
}
