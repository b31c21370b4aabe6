/*
 * Enrolls this device with the service and keeps a small restore record in Google Play Services
 * Block Store so a later install can reuse its restore token. Both enroll and recoverBinding ask
 * for a challenge, sign it with the device key and post the signature. Enroll also settles legal
 * consent first and saves the session on success. Both hand the returned restore token to
 * saveBackup. Vault flags link the steps: a stored backup sets device.restore_seeded, which stops
 * recoverBinding from running again.
 */
package info.melromex.app.data

import android.content.Context
import android.util.Base64
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class DeviceEnrollment(context: Context, private val repository: Repository) {
    private val appContext = context.applicationContext
    private val identity = DeviceIdentity(appContext)
    private val backupKey = "info.melromex.device.restore.v1"

    /**
     * Returns null when the key is absent, the call takes more than four seconds, or the bytes are
     * not valid JSON, because runCatching swallows each of these.
     */
    private fun restoreBackup(): JSONObject? = runCatching {
        val request = RetrieveBytesRequest.Builder().setKeys(listOf(backupKey)).build()
        val response = Tasks.await(Blockstore.getClient(appContext).retrieveBytes(request), 4, TimeUnit.SECONDS)
        val bytes = response.blockstoreDataMap[backupKey]?.bytes ?: return null
        JSONObject(String(bytes, Charsets.UTF_8))
    }.getOrNull()

    suspend fun hasStoredBackup(): Boolean = withContext(Dispatchers.IO) {
        // A backup only counts if its token is exactly 64 lowercase hex characters. An uppercase
        // or shorter token gives false.
        restoreBackup()?.optString("token")?.matches(Regex("[a-f0-9]{64}")) == true
    }

    private fun saveBackup(token: String?, legal: JSONArray) {
        // Blank or malformed tokens are dropped silently, so the vault flag below never marks a
        // backup that could not be used.
        if (token?.matches(Regex("[a-f0-9]{64}")) != true) return
        val value = JSONObject().put("token", token).put("legal", legal).toString().toByteArray(Charsets.UTF_8)
        runCatching {
            val data = StoreBytesData.Builder()
                .setKey(backupKey)
                .setBytes(value)
                .setShouldBackupToCloud(false)
                .build()
            Tasks.await(Blockstore.getClient(appContext).storeBytes(data), 4, TimeUnit.SECONDS)
            // The flag is set only after the store call finishes, so a timeout leaves
            // restore_seeded unset and recoverBinding will try again.
            repository.vault.put("device.restore_seeded", "true")
        }
    }

    suspend fun clearBackup(): Unit = withContext(Dispatchers.IO) {
        runCatching {
            val request = DeleteBytesRequest.Builder().setKeys(listOf(backupKey)).build()
            Tasks.await(Blockstore.getClient(appContext).deleteBytes(request), 4, TimeUnit.SECONDS)
        }
        // The flag is cleared even if the delete failed or timed out.
        repository.vault.put("device.restore_seeded", null)
    }

    suspend fun recoverBinding(): Unit = withContext(Dispatchers.IO) {
        // The method runs when recovery is flagged, or when a session exists but no backup has
        // been seeded. For example, session "true" and restore_seeded "true" with no recovery flag
        // returns at once.
        if (repository.vault.get("device.recovery_needed") != "true" && (repository.vault.get("device.session") != "true" || repository.vault.get("device.restore_seeded") == "true")) return@withContext
        val publicKey = identity.publicKey()
        val deviceHash = identity.deviceHash()
        val challenge = repository.api(
            "/native/device/challenge",
            JSONObject().put("device_hash", deviceHash).put("public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP)),
            authorized = false,
        )
        val challengeData = JSONObject(challenge)
        val challengeId = challengeData.getString("challenge_id")
        val nonce = challengeData.getString("nonce")
        val signature = identity.sign(DeviceProof.message(challengeId, nonce, deviceHash, publicKey))
        val response = repository.api(
            "/native/device/recover",
            JSONObject().put("challenge_id", challengeId).put("signature", signature),
        )
        // optString yields an empty string when the field is missing, and saveBackup then rejects
        // it.
        val restore = JSONObject(response).optString("restore_token")
        val legal = repository.vault.get("device.legal")?.let(::JSONArray) ?: JSONArray()
        saveBackup(restore, legal)
        repository.vault.put("device.recovery_needed", null)
    }

    suspend fun automaticEnrollmentEnabled(): Boolean = try {
        val response = repository.api("/native/device/registration-policy", authorized = false)
        JSONObject(response).optBoolean("automatic_enrollment")
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }

    suspend fun enroll(accepted: Set<String>? = null): EnrollmentResult = withContext(Dispatchers.IO) {
        val publicKey = identity.publicKey()
        val deviceHash = identity.deviceHash()
        val challengeResponse = repository.api(
            "/native/device/challenge",
            JSONObject()
                .put("device_hash", deviceHash)
                .put("public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP)),
            authorized = false,
        )
        val challenge = JSONObject(challengeResponse)
        val consent = challenge.optJSONObject("legal_consent") ?: JSONObject()
        val documents = consent.optJSONArray("documents")
        val requiredDocuments = documents?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()
        val backup = restoreBackup()
        // Locally stored consent takes precedence over the one kept in the backup
        val storedLegal = repository.vault.get("device.legal")?.let(::JSONArray) ?: backup?.optJSONArray("legal")
        val storedDocuments = storedLegal?.let { array -> (0 until array.length()).map(array::getString).toSet() }.orEmpty()
        // An explicit accepted set replaces any stored consent. For example, with required
        // ["terms","privacy"] and only {"terms"} stored, ConsentRequired is returned.
        val chosenDocuments = accepted ?: storedDocuments
        if (consent.optBoolean("required") && !chosenDocuments.containsAll(requiredDocuments)) {
            return@withContext EnrollmentResult.ConsentRequired(requiredDocuments)
        }

        val challengeId = challenge.getString("challenge_id")
        val nonce = challenge.getString("nonce")
        // The challenge id must be 32 hex characters and the nonce 32 to 128 characters long
        // before anything is signed.
        require(challengeId.matches(Regex("[a-f0-9]{32}")) && nonce.length in 32..128) { "Некорректный ответ сервиса" }
        val signature = identity.sign(DeviceProof.message(challengeId, nonce, deviceHash, publicKey))
        // When no valid token exists this is null, and org.json's put with a null value leaves
        // restore_token out of the request.
        val previousRestore = backup?.optString("token")?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        val enrolled = JSONObject(repository.api(
            "/native/device/enroll",
            JSONObject()
                .put("challenge_id", challengeId)
                .put("signature", signature)
                .put("accepted_legal_documents", JSONArray(chosenDocuments.toList()))
                .put("restore_token", previousRestore)
                .put("supports_metered", true),
            authorized = false,
        ))
        val mode = enrolled.optString("trial_status", "provisioning")
        val trialDays = enrolled.optInt("trial_days", -1)
        // The enroll response passes only if the device is registered and either trial_days is 5,
        // or it is 0 with mode "metered". A missing trial_days defaults to -1 and fails.
        require(enrolled.optBoolean("device_registered") && (trialDays == 5 || (trialDays == 0 && mode == "metered"))) { "Некорректный ответ регистрации" }
        repository.saveSession(enrolled.getJSONObject("auth"))
        // The session marker is saved only in metered mode. Any other mode writes null.
        repository.vault.put("device.metered_marker", repository.sessionMarker().takeIf { mode == "metered" })
        repository.vault.put("device.legal", JSONArray(chosenDocuments.toList()).toString())
        repository.vault.put("device.session", "true")
        repository.vault.put("device.auto_disabled", null)
        repository.vault.put("device.recovery_needed", null)
        saveBackup(enrolled.optString("restore_token"), JSONArray(chosenDocuments.toList()))
        EnrollmentResult.Ready(mode, enrolled.optInt("welcome_bonus_kopeks"))
    }
}
