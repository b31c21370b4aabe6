/*
 * Runs an OkHttp request as a cancellable suspend call and reads the body into a UTF-8 string
 * capped at maxBytes. Enqueueing hands the work to OkHttp's dispatcher, and the callback resumes
 * the coroutine once, with an HttpReply or the failure. Cancelling the coroutine cancels the call.
 */
package info.melromex.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpTransport(private val client: OkHttpClient) {
    suspend fun execute(request: Request, maxBytes: Int = 3 * 1024 * 1024): HttpReply =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Registered before enqueue, so cancelling the coroutine at any point also aborts the
            // network call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (cont.isActive) cont.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // The isActive checks skip the body read and prevent a second resume after
                        // cancellation, while response.use still closes the body.
                        if (!cont.isActive) return
                        try {
                            val stream = response.body?.byteStream() ?: throw IOException("Empty response")
                            val buffer = ByteArrayOutputStream()
                            val data = ByteArray(8192)
                            while (true) {
                                val read = stream.read(data)
                                if (read < 0) break
                                // The limit is checked before each chunk is written. With the
                                // default 3 MiB, a body of 3,145,728 bytes passes and one of
                                // 3,145,729 fails.
                                if (buffer.size() + read > maxBytes) throw IOException("Response exceeds size limit")
                                buffer.write(data, 0, read)
                            }
                            // The status code is not checked, so non-2xx responses come back as
                            // replies rather than exceptions.
                            val reply = HttpReply(response.code, buffer.toString(Charsets.UTF_8.name()), response.headers)
                            if (cont.isActive) cont.resume(reply)
                        } catch (error: Exception) {
                            if (cont.isActive) cont.resumeWithException(error)
                        }
                    }
                }
            })
        }
}
