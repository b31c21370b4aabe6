package info.melromex.app.data

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

internal object TelegramLinks {
  fun nativeLogin(value: String): String? = runCatching {
    val uri = URI(value)
    require(
      uri.scheme == "https" &&
        uri.host == "" &&
        uri.userInfo == null &&
        uri.port == -1,
    )
    val domain = uri.path.removePrefix("/")
    require(domain.matches(Regex("")))
    val query = uri.rawQuery.orEmpty().split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
    // The query must be exactly one start=value pair; the decoded token is checked, then
    // re-encoded into the output.
    require(query.size == 1 && query[0].size == 2 && query[0][0] == "start")
    val token = URLDecoder.decode(query[0][1], "UTF-8")
    require(token.matches(Regex("""webauth_[A-Za-z0-9_-]{16,48}""")))
    "tg://resolve?domain=$domain&start=${URLEncoder.encode(token, "UTF-8")}"
  }.getOrNull()
}
