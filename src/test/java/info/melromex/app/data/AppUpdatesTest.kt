/*
 * Runs AppUpdates against a local CabinetServer, with both the update and download addresses set
 * to its origin. Before publish the check reports code 49; after it, code 50, which must be
 * compatible with the installed app. The download reports progress that ends at 100 and gives a
 * file of the announced size. The same release with a different sha256 is refused with a fixed
 * user-facing message.
 */
package info.melromex.app.data

import android.app.Application
import info.melromex.cabinet.CabinetServer
import info.melromex.host.ArchiveSigner
import info.melromex.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The update through the app's own AppUpdates against the cabinet stand-in's release 2.4.27 (code 50). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ArchiveSigner::class])
class AppUpdatesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started as the instance is built and stopped in tearDown; JUnit makes a fresh instance for
     * each test.
     */
    private val server = CabinetServer.start()

    @Before
    fun setUp() {
        listOf("melromex.updates", "melromex.downloads").forEach { System.setProperty(it, server.origin) }
        Host.prepare(app)
    }

    @After
    fun tearDown() {
        server.stop()
        listOf("melromex.updates", "melromex.downloads").forEach(System::clearProperty)
    }

    @Test
    fun publishedReleaseIsDownloadedAndCheckedAndAWrongHashRefused() = runBlocking {
        assertEquals(49, AppUpdates.check(app).code)
        server.publish()
        val release = AppUpdates.check(app)
        assertEquals(50, release.code)
        assertTrue(AppUpdates.isCompatible(app, release))
        val progress = mutableListOf<Int>()
        // Size, SHA-256, package name, version code and signer are checked before the file is kept.
        val file = AppUpdates.download(app, release) { progress += it }
        assertEquals(100, progress.last())
        assertEquals(release.size, file.length())
        // A copy of the release with another hash; the refused download's message is compared word
        // for word.
        val refused = runCatching { AppUpdates.download(app, release.copy(sha256 = "0".repeat(64))) {} }.exceptionOrNull()
        assertEquals("Файл загружен не полностью или повреждён. Повторите скачивание.", refused?.message)
    }
}
