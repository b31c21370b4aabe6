/*
 * Runs the proxy core inside a bound service, driven by Messages that a client sends through the
 * binder returned from onBind. The handler thread owns core and descriptor: commands run there,
 * and onDestroy posts its cleanup there too. START replaces any running core, STATS reads its
 * traffic counters, MEASURE probes a config without a running core, and STOP drops both
 * references. Each handled message sends back one Bundle with "ok" plus any result. STOP replies
 * first and then either kills this process or stops the service.
 */
package info.melromex.app.vpn

import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import go.Seq
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Hosts the core behind a Messenger. Every command runs on the one "melromex-native" thread, so
 * START, STOP, STATS and MEASURE never overlap, and each reply echoes arg1 so the caller can match
 * it.
 */
open class NativeCoreService : Service() {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    /**
     * Non-null only between a successful START and the next STOP, START or failure; touched only
     * on the handler thread.
     */
    private var core: CoreController? = null
    private var descriptor: ParcelFileDescriptor? = null

    /**
     * Nulls the field before stopping, so later commands see no core even if stopLoop throws; all
     * errors are swallowed so clear itself never fails.
     */
    private fun clear() {
        val current = core
        core = null
        if (current != null) {
            try {
                current.stopLoop()
            } catch (_: Exception) {
            }
        }
        runCatching { descriptor?.close() }
        descriptor = null
    }

    override fun onCreate() {
        super.onCreate()
        // The thread must be started before the Handler is built, since its looper only exists
        // after start().
        thread = HandlerThread("melromex-native").apply { start() }
        handler = object : Handler(thread.looper) {
            override fun handleMessage(message: Message) {
                val result = Bundle()
                var stop = false
                try {
                    when (message.what) {
                        RemoteCore.START -> {
                            // Tears down any previous core and tun descriptor first, so a repeated
                            // START never leaves two loops running.
                            clear()
                            val tun =
                                message.data.getParcelable<ParcelFileDescriptor>("tun") ?: error("Missing TUN")
                            // Stored before the later steps, so if any of them throws, the clear()
                            // in the catch closes this descriptor.
                            descriptor = tun
                            Seq.setContext(applicationContext)
                            val directory = message.data.getString("directory") ?: error("Missing directory")
                            Libv2ray.initCoreEnv(directory, "")
                            // All callbacks return 0 and ignore the status text.
                            val current = Libv2ray.newCoreController(object : CoreCallbackHandler {
                                override fun startup() = 0L
                                override fun shutdown() = 0L
                                override fun onEmitStatus(level: Long, text: String?) = 0L
                            }).also { core = it }
                            current.startLoop(
                                message.data.getString("config") ?: error("Missing configuration"),
                                tun.fd,
                            )
                            // A loop that did not report running is treated as a failed START: the
                            // reply carries ok=false and everything is cleared.
                            check(current.isRunning)
                        }

                        RemoteCore.STOP -> {
                            // The core is not stopped here; the hosting process is ended after replying.
                            core = null
                            runCatching { descriptor?.close() }
                            descriptor = null
                            stop = true
                        }

                        // With no core this replies ok=true and an empty string, not a failure.
                        RemoteCore.STATS -> result.putString("stats", core?.queryAllOutboundTrafficStats().orEmpty())
                        // Works without a running core, so a delay can be measured while a START
                        // is active or not.
                        RemoteCore.MEASURE -> {
                            Seq.setContext(applicationContext)
                            val directory = message.data.getString("directory") ?: error("Missing directory")
                            Libv2ray.initCoreEnv(directory, "")
                            result.putLong(
                                "delay",
                                Libv2ray.measureOutboundDelay(
                                    message.data.getString("config") ?: error("Missing config"),
                                    message.data.getString("url") ?: error("Missing url"),
                                ),
                            )
                        }

                        else -> error("Unknown command")
                    }
                    result.putBoolean("ok", true)
                } catch (_: Exception) {
                    // Only START cleans up on failure; a failed STATS or MEASURE leaves a running
                    // core untouched.
                    result.putBoolean("ok", false)
                    if (message.what == RemoteCore.START) {
                        clear()
                    }
                }
                // If replyTo is null or the client is gone, no reply is delivered and the error is
                // ignored.
                runCatching {
                    message.replyTo?.send(
                        Message.obtain(null, message.what).apply {
                            arg1 = message.arg1
                            data = result
                        },
                    )
                }
                // Runs after the reply is sent, so the client sees ok=true before the process goes
                // away.
                if (stop) {
                    val process =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Application.getProcessName()
                        } else {
                            getSystemService(ActivityManager::class.java)
                                .runningAppProcesses
                                ?.firstOrNull { it.pid == Process.myPid() }
                                ?.processName
                        }
                    // Only the ":core" and ":diagnostics" processes are killed; in any other
                    // process, including the app's own, the service is merely stopped.
                    if (process == "${packageName}:core" || process == "${packageName}:diagnostics") {
                        Process.killProcess(Process.myPid())
                    } else {
                        stopSelf()
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = Messenger(handler).binder

    override fun onDestroy() {
        // Posted rather than run here, so cleanup happens on the handler thread after messages
        // already queued, without racing a command in progress.
        handler.post {
            clear()
            thread.quitSafely()
        }
        super.onDestroy()
    }
}
