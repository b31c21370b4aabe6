/*
 * Keeps one EC P-256 signing key pair in the Android Keystore under a fixed alias and creates it
 * only when it is missing. It exposes the encoded public key, a SHA-256 hex hash of the device's
 * ANDROID_ID, and Base64 ECDSA signatures. publicKey and sign both call ensureKey first, so either
 * one can be the first call made.
 */
package info.melromex.app.data

import android.content.Context
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class DeviceIdentity(private val context: Context) {
    private val alias = "melromex.device.identity.v1"

    /**
     * A new KeyStore handle is loaded on every call; load(null) must run before the
     * AndroidKeyStore can be queried.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ensureKey() {
        if (store().containsAlias(alias)) return
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
        }.generateKeyPair()
    }

    fun publicKey(): ByteArray {
        ensureKey()
        return store().getCertificate(alias).publicKey.encoded
    }

    fun deviceHash(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Не удалось получить идентификатор устройства")
        // The fixed prefix is hashed together with the ID; the 32-byte digest becomes 64 lowercase
        // hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("melromex.info:android-id:v1:$androidId".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun sign(message: ByteArray): String {
        ensureKey()
        val signature = Signature.getInstance("SHA256withECDSA")
        // Keystore keys take no password, hence null.
        signature.initSign(store().getKey(alias, null) as PrivateKey)
        signature.update(message)
        // NO_WRAP keeps the signature on a single line with no newline.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }
}
