package ua.fenvovan.mp.di

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter

/**
 * The desktop graph on a fresh data folder (XDG_DATA_HOME points at target/test-data, set in the
 * pom): the workspace's active profile is created there as the default one and read back.
 */
class DesktopAppGraphTest {
    @Test
    fun freshDataFolderGetsDefaultProfile() = runBlocking {
        val dataHome = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp")
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)

        val active = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z")

        assertTrue(Files.isRegularFile(dataHome.resolve(active.profilePath)), active.profilePath)
        val again = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:05:00Z")
        assertEquals(active.profilePath, again.profilePath)
        assertEquals(active.profile.workspace.windows.size, again.profile.workspace.windows.size)
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
