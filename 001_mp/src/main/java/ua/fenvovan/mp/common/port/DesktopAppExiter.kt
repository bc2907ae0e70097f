/*
 * Runs the exit action, by default exitProcess(0), on the AWT event thread, queuing it there when
 * called from elsewhere.
 */
package ua.fenvovan.mp.common.port

import java.awt.EventQueue

import kotlin.system.exitProcess

class DesktopAppExiter(
    private val onExit: () -> Unit = {
        exitProcess(0)
    },
) : AppExiter {
    override fun exit() {
        if (EventQueue.isDispatchThread()) {
            onExit()
        } else {
            EventQueue.invokeLater(onExit)
        }
    }
}
