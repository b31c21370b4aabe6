/*
 * Builds the bytes a device signs: a fixed header, the challenge, the nonce, the device hash and
 * the public key's SHA-256 hex digest, joined by newlines.
 */
package info.melromex.app.data

import java.security.MessageDigest

object DeviceProof {
    fun message(challenge: String, nonce: String, deviceHash: String, publicKey: ByteArray): ByteArray {
        val keyDigestBytes = MessageDigest.getInstance("SHA-256").digest(publicKey)
        val keyDigest = keyDigestBytes.joinToString("") { "%02x".format(it) }
        return "MELROMEX_DEVICE_V1\n$challenge\n$nonce\n$deviceHash\n$keyDigest".toByteArray()
    }
}
