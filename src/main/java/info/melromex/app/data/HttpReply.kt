/*
 * Holds an HTTP response's status code, body text and headers.
 */
package info.melromex.app.data

import okhttp3.Headers

data class HttpReply(val code: Int, val text: String, val headers: Headers)
