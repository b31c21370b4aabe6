/*
 * Client for the core service: it binds to NativeCoreService or DiagnosticCoreService and turns
 * each command into a blocking request. Each call sends a Message tagged with a fresh id in arg1,
 * registers a Reply under that id in pending, and waits on its latch. The main-looper handler
 * fills in the matching Reply. lost() releases every waiter when the connection fails, so calls
 * fail quickly instead of running to their timeout. Callers must stay off the main thread, because
 * replies arrive on that looper.
 */
package info.melromex.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RemoteCore(private val context: Context, diagnostic: Boolean = false) : AutoCloseable {
    /**
     * The latch is released either by a matching reply or by lost(); data still null afterwards
     * means the connection was lost.
     */
    private data class Reply(
        val done: CountDownLatch = CountDownLatch(1),
        @Volatile var data: Bundle? = null,
    )

    private val pending = ConcurrentHashMap<Int, Reply>()
    private val ids = AtomicInteger()
    /**
     * Released once on connect, or on binding death or null binding so that call() stops waiting;
     * remote stays null in those cases.
     */
    private val connected = CountDownLatch(1)
    private val replies = Messenger(
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                // Replies whose id is no longer pending, such as ones after a timeout, are
                // dropped.
                pending[message.arg1]?.also {
                    it.data = message.data
                    it.done.countDown()
                }
            }
        },
    )
    @Volatile
    private var remote: Messenger? = null
    @Volatile
    private var bound = false

    @Volatile
    var isRunning = false
        private set

    private fun lost() {
        remote = null
        isRunning = false
        pending.values.forEach { it.done.countDown() }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            remote = Messenger(service)
            connected.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) = lost()
        override fun onBindingDied(name: ComponentName) {
            lost()
            connected.countDown()
        }

        override fun onNullBinding(name: ComponentName) {
            lost()
            connected.countDown()
        }
    }

    init {
        val serviceClass = if (diagnostic) DiagnosticCoreService::class.java else NativeCoreService::class.java
        // A false result from bindService makes the constructor throw, so an instance always
        // starts with a binding in place.
        bound = context.bindService(
            Intent(context, serviceClass),
            connection,
            Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
        )
        check(bound) { "Не удалось открыть VPN-ядро" }
    }

    private fun call(command: Int, data: Bundle = Bundle(), timeout: Long = 8): Bundle {
        // Blocking the main thread would keep the reply handler from running, so every call would
        // only end by timeout.
        check(Looper.myLooper() != Looper.getMainLooper()) { "Core RPC must run off the UI thread" }
        // Only the first call really waits; once released, the latch returns at once on every
        // later call.
        check(connected.await(8, TimeUnit.SECONDS)) { "VPN-ядро не ответило" }
        val id = ids.incrementAndGet()
        val reply = Reply()
        // Registered before sending, so even an immediate reply finds its entry.
        pending[id] = reply
        try {
            val message = Message.obtain(null, command).apply {
                arg1 = id
                replyTo = replies
                setData(data)
            }
            val current = checkNotNull(remote) { "VPN-ядро остановлено" }
            current.send(message)
            check(reply.done.await(timeout, TimeUnit.SECONDS)) { "VPN-ядро не ответило" }
            // A released latch with no data means lost() ran, not that the service answered.
            val result = checkNotNull(reply.data) { "VPN-ядро завершилось" }
            check(result.getBoolean("ok")) { "Ошибка VPN-ядра" }
            return result
        } finally {
            // Removing the entry lets a late reply for this id be ignored.
            pending.remove(id)
        }
    }

    fun startLoop(config: String, descriptor: ParcelFileDescriptor, directory: String) {
        // The caller's descriptor stays open and theirs to close; only this duplicate is closed
        // once START returns or fails.
        val duplicate = ParcelFileDescriptor.dup(descriptor.fileDescriptor)
        try {
            call(START, Bundle().apply {
                putString("config", config)
                putString("directory", directory)
                putParcelable("tun", duplicate)
            }, 25)
            // Set only after the service reports ok, never on a failed or timed-out START.
            isRunning = true
        } finally {
            duplicate.close()
        }
    }

    fun queryAllOutboundTrafficStats(): String =
        runCatching { call(STATS, timeout = 3).getString("stats").orEmpty() }.getOrDefault("")

    fun stopLoop() {
        isRunning = false
        val stopping = remote ?: return
        val service = stopping.binder ?: return
        val stopped = CountDownLatch(1)
        // The service kills its own process after STOP, so a death notice tells this method the
        // stop has finished.
        val death = IBinder.DeathRecipient { stopped.countDown() }
        try {
            service.linkToDeath(death, 0)
            runCatching { call(STOP, timeout = 5) }
            close()
            // Waits at most 3 seconds and carries on either way.
            stopped.await(3, TimeUnit.SECONDS)
        } catch (_: RemoteException) {
            close()
        } finally {
            runCatching { service.unlinkToDeath(death, 0) }
        }
    }

    fun measure(config: String, directory: String, url: String): Long =
        call(MEASURE, Bundle().apply {
            putString("config", config)
            putString("directory", directory)
            putString("url", url)
        }, 25).getLong("delay", -1)

    /**
     * The bound flag makes repeated close calls unbind only once, while lost() still releases any
     * waiters each time.
     */
    override fun close() {
        isRunning = false
        if (bound) {
            bound = false
            runCatching { context.unbindService(connection) }
        }
        lost()
    }

    companion object {
        /**
         * NativeCoreService matches on these same constants, so both sides share one set of
         * values.
         */
        const val START = 1
        const val STOP = 2
        const val STATS = 3
        const val MEASURE = 4
    }
}
