package ua.fenvovan.mp.common.port

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ua.fenvovan.mp.di.createDesktopAppGraph

/**
 * Job 5, restart the application: a restart asked of the desktop graph (as after a language
 * change) hides the window, then ends the app with the relaunch flag set.
 */
class AppRestartTest {
    @Test
    fun restartHidesWindowsThenExitsMarkedForRelaunch() {
        val events = mutableListOf<String>()
        val exited = CountDownLatch(1)
        val restarter = DesktopAppRestarter()
        restarter.attach(
            hideWindows = { synchronized(events) { events += "hide" } },
            exitApplication = {
                synchronized(events) { events += "exit" }
                exited.countDown()
            },
        )
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = restarter)

        graph.restartAfterSettingsFlush()

        assertTrue(exited.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("hide", "hide", "exit"), synchronized(events) { events.toList() })
        assertTrue(restarter.isRestarting)
    }
}
