/*
 * Robolectric's test runner with what a device does when it starts the app's process and
 * Robolectric leaves out: the manifest's content providers (androidx.startup, which starts
 * WorkManager) are created before the Application, and a new process holds no start-up or
 * WorkManager instance of the one before (Robolectric keeps one JVM, where they would outlive their
 * app).
 */
package info.melromex.host

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        for ((type, name) in listOf(
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance",
        )) {
            sandbox.bootstrappedClass<Any>(type).getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
