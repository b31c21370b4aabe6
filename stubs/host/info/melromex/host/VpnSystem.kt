/*
 * What VpnService.Builder asks of the system, which Robolectric does not serve: the check that an
 * app named for split tunnelling is installed (asked of the package service, here of the
 * PackageManager that Robolectric keeps), and the tunnel device that establish hands over, which a
 * JVM host has none of: a descriptor of an empty file stands in, which the core stand-in never
 * reads. Name this shadow in @Config(shadows = ...) where the VPN service runs.
 */
package info.melromex.host

import android.app.PendingIntent
import android.net.VpnService
import android.service.quicksettings.TileService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowTileService
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class VpnSystem {
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

/**
 * Robolectric's ParcelFileDescriptor.dup of a bare FileDescriptor, which RemoteCore uses to hand the
 * core its copy of the tunnel device, gives a descriptor that Robolectric's shadow cannot read the
 * number of or close; this shadow reads both from the FileDescriptor that it wraps.
 */
@Implements(ParcelFileDescriptor::class)
class TunnelDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var real: ParcelFileDescriptor

    private fun wrapped() = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")

    @Implementation
    override fun getFd(): Int = runCatching { super.getFd() }.getOrElse { ReflectionHelpers.getField(wrapped(), "fd") }

    @Implementation
    override fun close() = runCatching { super.close() }.getOrElse { FileOutputStream(wrapped()).close() }
}

/**
 * The system's part of a quick-settings tile's startActivityAndCollapse(PendingIntent) (API 34), which
 * Robolectric's tile, never bound by a system, cannot reach: the activity starts as the shade closes.
 */
@Implements(TileService::class)
class TileSystem : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
}
