/*
 * Coordinates a restart through callbacks given to attach, which must be set first or they do
 * nothing. prepareRestart only sets the flag and hides windows. restart sets the flag, then hides
 * windows and exits, both on the AWT event thread. relaunchIfRequested starts a new process from
 * the current command line only when the flag is set.
 */
package ua.fenvovan.mp.common.port

import java.awt.EventQueue
import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.optionals.getOrNull

class DesktopAppRestarter : AppRestarter {
    private val restartRequested = AtomicBoolean(false)

    private var hideWindows: () -> Unit = {}
    private var exitApplication: () -> Unit = {}

    val isRestarting: Boolean
        get() = restartRequested.get()

    /**
     * Restart is offered only when the OS reports this process's executable path, which
     * relaunchIfRequested needs to build the new command.
     */
    override val canRestart: Boolean
        get() = ProcessHandle.current().info().command().isPresent

    fun attach(hideWindows: () -> Unit, exitApplication: () -> Unit) {
        this.hideWindows = hideWindows
        this.exitApplication = exitApplication
    }

    override fun prepareRestart() {
        restartRequested.set(true)
        onEventThread(hideWindows)
    }

    override fun restart() {
        restartRequested.set(true)
        onEventThread {
            hideWindows()
            exitApplication()
        }
    }

    fun relaunchIfRequested() {
        if (!restartRequested.get()) return

        val info = ProcessHandle.current().info()
        val command = info.command().getOrNull() ?: return
        // Past 4096 bytes Linux reports no arguments: they are rebuilt from the JVM's options and
        // `sun.java.command`, and the class path goes through CLASSPATH.
        val arguments = info.arguments().getOrNull()?.toList()
            ?: (ManagementFactory.getRuntimeMXBean().inputArguments +
                System.getProperty("sun.java.command").orEmpty().split(' ').filter { it.isNotEmpty() })
        // The child starts in the current user.dir, so relative paths in its arguments resolve as
        // they did for this process.
        val pb = ProcessBuilder(listOf(command) + arguments)
            .directory(File(System.getProperty("user.dir")))
        pb.environment()["CLASSPATH"] = System.getProperty("java.class.path")
        pb.start()
    }

    private fun onEventThread(action: () -> Unit) {
        if (EventQueue.isDispatchThread()) {
            action()
        } else {
            EventQueue.invokeLater(action)
        }
    }
}
