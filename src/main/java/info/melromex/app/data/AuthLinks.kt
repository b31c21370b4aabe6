/*
 * Recognises account links for one fixed https host and pulls out their token. parse checks the
 * scheme, host and port, rejects any user info, maps the path to a link kind, then reads that
 * kind's token parameter from the query. Any exception inside the runCatching block turns into
 * null, including the failed require on repeated parameter names. token accepts either a full link
 * of the requested kind or a bare token string.
 */
package info.melromex.app.data

import java.net.URI
import java.net.URLDecoder

object AuthLinks {

    data class Link(
        val kind: String,
        val token: String,
    )

    fun parse(value: String): Link? = runCatching {
        val uri = URI(value.trim())
        if (uri.scheme != "https" ||
            uri.host != "portal.example" ||
            uri.userInfo != null ||
            uri.port !in listOf(-1, 443)
        ) {
            return@runCatching null
        }
        val kind = when (uri.path) {
            "/api/cabinet/native/tv/join" -> ""
            "/verify-email" -> "verify"
            "/reset-password" -> "reset"
            else -> return@runCatching null
        }
        val parameters = query(uri)
        val token = parameters[if (kind == "") "ticket" else "token"] ?: return@runCatching null
        if (kind == "" && !token.matches(Regex(""))) return@runCatching null
        /**
         * Verify and reset tokens must be 8 to 2048 characters long with no whitespace or control
         * characters.
         */
        if (kind != "" && (token.length !in 8..2048 || token.any { it.isBlankChar() })) {
            return@runCatching null
        }
        Link(kind, token)
    }.getOrNull()

    fun token(value: String, kind: String): String? {
        val trimmed = value.trim()
        // Input containing a scheme separator is parsed as a link, and a link of a different kind
        // gives null.
        if ("://" in trimmed) return parse(trimmed)?.takeIf { it.kind == kind }?.token
        // A bare token follows the same length and character rules as a token taken from a link.
        return trimmed.takeIf { it.length in 8..2048 && it.none { c -> c.isBlankChar() } }
    }

    private fun query(uri: URI): Map<String, String> {
        val pairs = (uri.rawQuery ?: "")
            .split(*charArrayOf())
            .filter { '=' in it }
            .map {
                val parts = it.split(*charArrayOf(), limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
            }
        // Repeated parameter names are rejected
        require(pairs.map { it.first }.distinct().size == pairs.size)
        return pairs.toMap()
    }

    private fun Char.isBlankChar(): Boolean = isWhitespace() || isISOControl()
}
