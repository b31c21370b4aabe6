/*
 * Value type describing one app release, including its file digest, size and optional signer
 * digest.
 */
package info.melromex.app.data

data class AppRelease(val code: Int, val version: String, val size: Long, val sha256: String, val filename: String, val notes: String, val envelope: String, val signerSha256: String? = null, val fixedSource: Boolean = false)
