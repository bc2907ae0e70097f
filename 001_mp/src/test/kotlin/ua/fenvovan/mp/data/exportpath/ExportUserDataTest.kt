package ua.fenvovan.mp.data.exportpath

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph

/** Job 74: export (backup) of user data, with and without modules, through the desktop graph. */
class ExportUserDataTest {
    @Test
    fun archiveHoldsUserFilesAndModulesOnlyOnRequest() = runBlocking {
        val dataHome = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp")
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        write(dataHome.resolve("user/notes/a.txt"), "note")
        write(dataHome.resolve("modules/KJV.SQLite3"), "module")
        write(dataHome.resolve("modules/-state.json"), "{}")
        write(dataHome.resolve("device/app.device.json"), "{}")

        val userOnly = graph.exportEngine.createArchive(includeModules = false, isCancelled = { false })
        val userNames = entryNames(userOnly.absolutePath)
        assertTrue("FenvoVan MP/user/notes/a.txt" in userNames, userNames.toString())
        assertTrue(userNames.none { !it.startsWith("FenvoVan MP/user/") }, userNames.toString())
        assertTrue(userOnly.fileName.endsWith(".user.zip"), userOnly.fileName)
        assertEquals(userNames.size, userOnly.fileCount)

        val full = graph.exportEngine.createArchive(includeModules = true, isCancelled = { false })
        val fullNames = entryNames(full.absolutePath)
        assertTrue("FenvoVan MP/modules/KJV.SQLite3" in fullNames, fullNames.toString())
        assertFalse("FenvoVan MP/modules/-state.json" in fullNames)
        assertFalse(fullNames.any { "device/" in it })
        // A new export clears the staging area of the earlier one.
        assertFalse(Files.exists(Path.of(userOnly.absolutePath)))
    }

    @Test
    fun cancelledExportIsReportedAsCancellation() = runBlocking<Unit> {
        val dataHome = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp")
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        write(dataHome.resolve("user/notes/b.txt"), "note")
        var polls = 0
        val result = runCatching {
            graph.exportEngine.createArchive(includeModules = false, isCancelled = { ++polls > 2 })
        }
        assertTrue(result.exceptionOrNull() is java.util.concurrent.CancellationException, result.toString())
    }

    private fun write(path: Path, text: String) {
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
    }

    private fun entryNames(path: String): List<String> =
        ZipFile(path).use { zip -> zip.entries().toList().map { it.name } }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
