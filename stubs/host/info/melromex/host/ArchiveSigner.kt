/*
 * The package manager's reading of an APK's signer, which Robolectric's leaves out: its
 * getPackageArchiveInfo reads an archive's package name and version through the framework's parser,
 * but that parser reads the JAR signature (the one jarsigner makes, as for the release in
 * tools/android-prep.sh) by native code that the JVM does not have. Here the JDK verifies that
 * signature instead. Name this shadow in @Config(shadows = ...) where the app checks a download.
 */
package info.melromex.host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSigner : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signed = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signed.inv())
        if (info == null || flags and signed == 0) return info
        // An entry's signers are known once it is read through, which checks its digest; the archive
        // is signed when every entry has the same signers, as the system requires.
        val signers = runCatching {
            JarFile(archiveFilePath).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readAllBytes() }
                    entry.certificates?.map { Signature(it.encoded) }.orEmpty()
                }.distinct().single()
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: return null
        @Suppress("DEPRECATION")
        info.signatures = signers
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
        return info
    }
}
