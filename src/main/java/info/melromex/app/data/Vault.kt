/*
 * Stores string values in private SharedPreferences, each encrypted with AES-GCM under one
 * AndroidKeyStore key that is created on first use and then cached. put writes the IV followed by
 * the ciphertext and tag, Base64-encoded, with the entry name as associated data; get reverses
 * this and deletes any entry it cannot decrypt. Both methods are synchronized per instance, while
 * key creation uses a companion lock shared by all instances.
 */
package info.melromex.app.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypted preferences via an AndroidKeyStore AES-GCM key that never leaves the device.
 */
class Vault(context: Context) {

    private val prefs = context.getSharedPreferences("melromex.secure.v1", Context.MODE_PRIVATE)

    /** Key cached after it is first loaded from, or generated in, the AndroidKeyStore. */
    @Volatile
    private var cachedKey: SecretKey? = null

    /**
     * Loads the alias first and generates a new AES key only when none exists, so the key survives
     * restarts; the shared lock keeps two Vault instances from both generating it.
     */
    private val key: SecretKey
        get() = cachedKey ?: synchronized(keyLock) {
            cachedKey ?: run {
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                val existing = ks.getKey(KEY_ALIAS, null) as? SecretKey
                val resolved = existing ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                KEY_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build(),
                        )
                    }
                    .generateKey()
                cachedKey = resolved
                resolved
            }
        }

    @Synchronized
    operator fun get(name: String): String? {
        // A missing entry returns null without touching the key.
        val raw = prefs.getString(name, null) ?: return null
        return try {
            // The stored layout is a 12-byte IV followed by the ciphertext with its 16-byte
            // (128-bit) tag, as put writes it.
            val bytes = Base64.decode(raw, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                /** The field name is bound to the ciphertext so values cannot be swapped between fields. */
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
                updateAAD(name.toByteArray(Charsets.UTF_8))
            }
            String(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Charsets.UTF_8)
        } catch (_: Exception) {
            // A value that is not valid Base64, is shorter than the IV, or fails the tag check is
            // removed and reported as absent, so callers cannot tell a corrupt entry from one
            // never set.
            prefs.edit().remove(name).commit()
            null
        }
    }

    @Synchronized
    fun put(name: String, value: String?) {
        // null removes the entry; check throws IllegalStateException when commit reports failure.
        if (value == null) check(prefs.edit().remove(name).commit())
        else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied, so the provider generates a fresh one for each encryption; it is
            // read from cipher.iv and stored in front of the data.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
            val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            check(prefs.edit().putString(name, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit())
        }
    }

    companion object {
        private const val KEY_ALIAS = "melromex.v1"
        private val keyLock = Any()
    }
}
