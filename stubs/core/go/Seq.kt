/*
 * Stand-in for gomobile's go.Seq, part of the native core binding that no registry serves (see
 * libv2ray/Libv2ray.kt). The real class hands the Android context to the Go runtime; the stand-in
 * has no Go runtime, so it only keeps the context.
 */
package go

import android.content.Context

object Seq {
    @Volatile
    var context: Context? = null
        private set

    @JvmStatic
    fun setContext(ctx: Context) {
        context = ctx
    }
}
