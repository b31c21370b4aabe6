/*
 * The tunnel device that VpnService.Builder.establish hands a VPN app, which a JVM host has none
 * of: a Robolectric shadow that gives a descriptor of an empty file instead. The core stand-in
 * never reads it. Name it in @Config(shadows = ...) where the VPN service runs.
 */
package info.melromex.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class TunnelDevice {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
