/*
 * Fetches, verifies, downloads and hands app updates to the system installer. check first asks the
 * download host for a plain JSON release description. Only when that host answers 404 does it fall
 * back to a signed envelope from the API, whose ECDSA signature is checked against a public key
 * bundled in assets. download fetches or reuses the APK in filesDir/updates through a temporary
 * file, accepting it only once size, SHA-256, package name, version code and signing certificate
 * all match. install then needs the unknown-sources permission and a FileProvider URI, so callers
 * go check, then download, then install.
 */
package info.melromex.app.data

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdates {
    // The system properties melromex.updates and melromex.downloads point the update check at other
    // hosts (the replacement server of stubs/ in runs and tests); by default they are the production ones.
    // They are read on each use, so a test may start its server after this object is loaded.
    private val BASE get() = (System.getProperty("melromex.updates") ?: "https://cabinet.app.example") + "/api/cabinet/native"
    private val FIXED_INFO get() = (System.getProperty("melromex.downloads") ?: "https://app.example") + "/download/EXAMPLEAPP.json"
    private val FIXED_APK get() = (System.getProperty("melromex.downloads") ?: "https://app.example") + "/download/EXAMPLEAPP.apk"

    /**
     * Redirects are not followed, so a 3xx response fails the isSuccessful checks in metadata and
     * download. The 15-minute call timeout bounds a whole APK transfer, while the connect and read
     * timeouts bound each stall.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Checks an envelope of the form {payload, signature}, with both fields URL-safe Base64, and
     * returns the release it describes. Every failure is thrown from require, Base64 or
     * JSONObject; nothing returns null. sdk defaults to the device level and bounds min_sdk.
     */
    fun verify(
        envelope: String,
        keyBytes: ByteArray,
        sdk: Int = Build.VERSION.SDK_INT,
    ): AppRelease {
        require(envelope.length < 32_000)
        val outer = JSONObject(envelope)
        val payloadBytes = Base64.getUrlDecoder().decode(outer.getString("payload"))
        require(payloadBytes.size <= 16_000)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
        require(Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            // The signature covers a fixed domain prefix followed by the raw payload bytes, so a
            // signature made over the payload alone, or with another prefix, fails.
            update("EXAMPLEAPP_ANDROID_UPDATE_V1\n".toByteArray() + payloadBytes)
            verify(Base64.getUrlDecoder().decode(outer.getString("signature")))
        })
        // The payload JSON is read for fields only after the signature has passed.
        val payload = JSONObject(String(payloadBytes))
        val filename = payload.getString("filename")
        val sha256 = payload.getString("sha256")
        val size = payload.getLong("size")
        // Only digits and dots may sit between the prefix and .apk, so no path separator can reach
        // File(directory, filename) in download.
        require(Regex("EXAMPLEAPP-[0-9.]+\\.apk").matches(filename))
        require(Regex("[a-f0-9]{64}").matches(sha256) && size in 1..200_000_000)
        require(payload.getInt("version_code") > 0 && payload.getInt("min_sdk") in 1..sdk)
        // apk_signer_sha256 is optional here; when it is absent the signer stays null and
        // isCompatible returns true for this release.
        val expectedSigner = payload.takeIf { it.has("apk_signer_sha256") }
            ?.getString("apk_signer_sha256")
        expectedSigner?.let { require(Regex("[a-f0-9]{64}").matches(it)) }
        return AppRelease(
            payload.getInt("version_code"), payload.getString("version_name"), size, sha256,
            filename, payload.optString("notes"), envelope, expectedSigner,
        )
    }

    /**
     * Parses the unsigned description from the download host. Unlike verify, it requires
     * apk_signer_sha256 and limits version_name to 1..80 characters. The filename is built from
     * the code, so 57 gives EXAMPLEAPP-57.apk. Notes and envelope are empty, and fixedSource
     * routes download to the fixed APK URL.
     */
    internal fun parseFixedRelease(text: String, sdk: Int): AppRelease {
        require(text.length <= 32_000)
        val payload = JSONObject(text)
        val code = payload.getInt("version_code")
        require(code in 1..2_100_000_000)
        val version = payload.getString("version_name")
        require(version.length in 1..80)
        val size = payload.getLong("size")
        require(size in 1..200_000_000)
        require(payload.getInt("min_sdk") in 1..sdk)
        val sha256 = payload.getString("sha256")
        val signer = payload.getString("apk_signer_sha256")
        require(Regex("[a-f0-9]{64}").matches(sha256))
        require(Regex("[a-f0-9]{64}").matches(signer))
        return AppRelease(
            code, version, size, sha256, "EXAMPLEAPP-$code.apk",
            "", "", signer, fixedSource = true,
        )
    }

    /**
     * Returns the body as UTF-8 text, or null only for a 404 when allowMissing is set; any other
     * non-2xx status throws. An unknown contentLength (−1) passes the header check, so the read
     * loop enforces the limit again.
     */
    private fun metadata(url: String, allowMissing: Boolean = false): String? =
        client.newCall(
            Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .build(),
        ).execute().use { response ->
            if (allowMissing && response.code == 404) return null
            require(response.isSuccessful)
            val body = response.body ?: error("Нет ответа")
            require(body.contentLength() <= 32_000)
            body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before writing, so the buffer never exceeds it. For
                    // example, 31,000 bytes already buffered plus a 4,096-byte read fails.
                    require(output.size() + read <= 32_000)
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        }

    /**
     * Runs on the IO dispatcher because metadata blocks. Whenever the fixed description exists it
     * wins; the signed API path and the asset key are used only after a 404.
     */
    suspend fun check(context: Context): AppRelease = withContext(Dispatchers.IO) {
        val fixed = metadata(FIXED_INFO, allowMissing = true)
        if (fixed != null) {
            return@withContext parseFixedRelease(fixed, Build.VERSION.SDK_INT)
        }
        // metadata without allowMissing never returns null, so requireNotNull here only narrows
        // the type.
        val envelope = requireNotNull(metadata("$BASE/app-release"))
        val trustedPublicKey = context.assets.open("android-update-public.der")
            .use { it.readBytes() }
        verify(envelope, trustedPublicKey)
    }

    /**
     * Returns a verified APK, reporting integer percents from 0 to 100. progress is called only
     * when the percent value changes.
     */
    suspend fun download(
        context: Context,
        release: AppRelease,
        progress: suspend (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        require(release.code > 49)
        // The signer comparison runs before any network request, so a release naming a different
        // certificate is refused without downloading.
        require(isCompatible(context, release)) {
            "Подпись APK отличается от установленной версии."
        }
        val directory = File(context.filesDir, "updates").also { it.mkdirs() }
        val output = File(directory, release.filename)
        val temporary = File(directory, "${release.filename}.download.apk")
        // A finished file of the right size from an earlier run is hashed and reused when the hash
        // matches; it still goes through checkSigner. A mismatching file is deleted.
        if (output.isFile && output.length() == release.size) {
            val existingSha = output.inputStream().use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
                digest.digest().joinToString("") { "%02x".format(it) }
            }
            if (existingSha == release.sha256) {
                checkSigner(context, output, release.code)
                return@withContext output
            }
            output.delete()
        }
        // The free space must exceed the APK plus 8 MiB. For example, a 50,000,000-byte APK needs
        // more than 58,388,608 bytes free.
        require(directory.usableSpace > release.size + 8L * 1024 * 1024) {
            "Недостаточно свободного места для APK"
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            var lastProgress = -1
            val download = if (release.fixedSource) FIXED_APK
            else "$BASE/app-download?version_code=${release.code}"
            client.newCall(
                Request.Builder()
                    .url(download)
                    .header("Cache-Control", "no-cache")
                    .build(),
            ).execute().use { response ->
                if (response.code == 404) throw ReleaseChanged()
                require(response.isSuccessful)
                val body = response.body ?: error("Нет файла")
                // For fixed-source releases, a known length that differs from the described size
                // also throws ReleaseChanged. An unknown length (−1) skips this and passes the
                // next check.
                if (release.fixedSource && body.contentLength() >= 0) {
                    if (body.contentLength() != release.size) throw ReleaseChanged()
                }
                require(body.contentLength() <= release.size)
                body.byteStream().use { input ->
                    temporary.outputStream().use { file ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            // Coroutine cancellation stops the transfer between chunks; the
                            // exception then reaches the catch below, which deletes the partial
                            // file.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            require(downloaded <= release.size)
                            file.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // Multiplying before dividing keeps the precision: 30,000,000 of
                            // 120,000,000 bytes gives 25.
                            val percent = (downloaded * 100 / release.size).toInt()
                            if (percent != lastProgress) {
                                lastProgress = percent
                                progress(percent)
                            }
                        }
                    }
                }
            }
            // Both the byte count and the lowercase hex digest must equal the release values
            // before the signer is read from the file.
            require(downloaded == release.size &&
                digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) {
                "Файл загружен не полностью или повреждён. Повторите скачивание."
            }
            checkSigner(context, temporary, release.code)
            // The final name is given only by this rename, after every check has passed.
            require(temporary.renameTo(output))
            output
        } catch (error: Exception) {
            temporary.delete()
            throw error
        }
    }

    /**
     * Compares the release's expected signer hash with the SHA-256 of the installed app's
     * certificate. It returns true when the release names no signer, and false when the installed
     * app has zero or several signers. From Android P it reads apkContentsSigners instead of the
     * deprecated signatures.
     */
    fun isCompatible(context: Context, release: AppRelease): Boolean {
        val expected = release.signerSha256 ?: return true
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val installed = context.packageManager.getPackageInfo(
            context.packageName,
            flags,
        )
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            installed.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") installed.signatures
        val current = signatures?.singleOrNull()?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        } ?: return false
        return expected == current
    }

    /**
     * Reads the downloaded archive and requires the installed package name, the release version
     * code, and a single signer whose certificate bytes equal the installed app's single signer.
     */
    private fun checkSigner(context: Context, file: File, code: Int) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val apk = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("Android не смог прочитать APK. Скачайте файл заново.")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        require(apk.packageName == context.packageName)
        require(
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) apk.longVersionCode
            else @Suppress("DEPRECATION") apk.versionCode.toLong()) == code.toLong()
        )
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            installed.signingInfo!!.apkContentsSigners
        else
            @Suppress("DEPRECATION") installed.signatures!!
        val archiveSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // If the archive yields no signingInfo on P or later, the legacy GET_SIGNATURES query
            // on the same file is tried. When neither yields signers, it fails with a message.
            apk.signingInfo?.apkContentsSigners
                ?: @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_SIGNATURES,
                )?.signatures
                ?: error("В APK отсутствует поддерживаемая подпись")
        else
            @Suppress("DEPRECATION") apk.signatures!!
        require(installedSigners.size == 1 && archiveSigners.size == 1 &&
            installedSigners[0].toByteArray()
                .contentEquals(archiveSigners[0].toByteArray())) {
            "Подпись APK отличается от установленной версии. Обратитесь в поддержку."
        }
    }

    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )
    }

    /**
     * Returns false after opening the unknown-sources settings screen, so the caller must call
     * again once permission is granted. It returns true after starting an installer on the
     * FileProvider URI with the packageName.files authority.
     */
    fun install(context: Context, file: File): Boolean {
        require(file.isFile && file.length() > 0) {
            "Файл обновления отсутствует. Скачайте его заново."
        }
        if (!canInstall(context)) {
            context.startActivity(
                permissionIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return false
        }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file,
        )
        try {
            context.startActivity(
                installIntent(uri, Intent.ACTION_INSTALL_PACKAGE),
            )
        } catch (_: ActivityNotFoundException) {
            // ACTION_VIEW is the fallback when no activity handles ACTION_INSTALL_PACKAGE.
            context.startActivity(installIntent(uri, Intent.ACTION_VIEW))
        }
        return true
    }

    /**
     * The URI goes in both data and clipData so the read grant reaches the installer. NEW_TASK
     * lets a non-Activity context start it.
     */
    private fun installIntent(uri: Uri, action: String): Intent =
        Intent(action).setDataAndType(
            uri,
            "application/vnd.android.package-archive",
        )
            .apply { clipData = ClipData.newRawUri("EXAMPLEAPP APK", uri) }
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
}
