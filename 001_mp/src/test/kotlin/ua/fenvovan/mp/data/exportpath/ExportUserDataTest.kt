/*
 * Tests the user-data export of the desktop graph, with files written under XDG_DATA_HOME.
 * Archives are checked by listing their zip entries: user files always, modules only on request,
 * and neither the modules state file nor device files. One test has isCancelled turn true and
 * expects a cancellation exception. The last wraps the engine in a slow delegate, drives
 * ExportViewModel, and checks that an export started before the dialog was opened again emits no
 * command.
 */
package ua.fenvovan.mp.data.exportpath

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.exportpath.ExportArchiveResult
import ua.fenvovan.mp.domain.exportpath.ExportEngine
import ua.fenvovan.mp.feature.exportpath.ExportUiEvent
import ua.fenvovan.mp.feature.exportpath.ExportViewModel

/** Job 74: export (backup) of user data, with and without modules, through the desktop graph. */
class ExportUserDataTest {
    @Test
    fun archiveHoldsUserFilesAndModulesOnlyOnRequest() = runBlocking {
        val dataHome = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp")
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        // One file of each kind: a user note, a module, a state file inside the modules folder,
        // and a device settings file.
        write(dataHome.resolve("user/notes/a.txt"), "note")
        write(dataHome.resolve("modules/KJV.SQLite3"), "module")
        write(dataHome.resolve("modules/-state.json"), "{}")
        write(dataHome.resolve("device/app.device.json"), "{}")

        val userOnly = graph.exportEngine.createArchive(includeModules = false, isCancelled = { false })
        val userNames = entryNames(userOnly.absolutePath)
        // Entries sit under a top folder, and without modules every entry is under its user
        // folder.
        assertTrue("FenvoVan MP/user/notes/a.txt" in userNames, userNames.toString())
        assertTrue(userNames.none { !it.startsWith("FenvoVan MP/user/") }, userNames.toString())
        assertTrue(userOnly.fileName.endsWith(".user.zip"), userOnly.fileName)
        // fileCount matches the number of entries written.
        assertEquals(userNames.size, userOnly.fileCount)

        val full = graph.exportEngine.createArchive(includeModules = true, isCancelled = { false })
        val fullNames = entryNames(full.absolutePath)
        assertTrue("FenvoVan MP/modules/KJV.SQLite3" in fullNames, fullNames.toString())
        // Even with modules included, the modules state file and anything under device/ are left
        // out.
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
        // Counts the isCancelled polls: the first two return false and the third returns true, so
        // cancellation comes mid-export.
        var polls = 0
        val result = runCatching {
            graph.exportEngine.createArchive(includeModules = false, isCancelled = { ++polls > 2 })
        }
        // Kotlin's CancellationException is the java.util.concurrent one on the JVM, so this
        // checks that a coroutine cancellation was thrown.
        assertTrue(result.exceptionOrNull() is java.util.concurrent.CancellationException, result.toString())
    }

    @Test
    fun exportLeftByAReopenedDialogNeitherSharesNorClosesIt() = runBlocking<Unit> {
        val dataHome = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp")
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        write(dataHome.resolve("user/notes/c.txt"), "note")
        // started signals that the export has begun; resume holds the export until the test lets
        // it go.
        val started = CountDownLatch(1)
        val resume = CountDownLatch(1)
        // A slow export: the archive is only begun once the dialog has been opened again. The old
        // export must then neither share its archive nor dismiss the new dialog.
        val slowEngine = object : ExportEngine by graph.exportEngine {
            override suspend fun createArchive(includeModules: Boolean, isCancelled: () -> Boolean): ExportArchiveResult {
                started.countDown()
                // Blocks until the test has opened the dialog again.
                resume.await()
                return graph.exportEngine.createArchive(includeModules, isCancelled)
            }
        }
        // main runs on the Unconfined dispatcher, so view model work on main starts at once in the
        // calling thread.
        val viewModel = ExportViewModel(slowEngine, MainUnconfined)
        viewModel.onEvent(ExportUiEvent.Open(shareAvailable = true))
        viewModel.onEvent(ExportUiEvent.ExportWithoutModules)
        // Waits until the first export is under way before opening the dialog again.
        started.await()
        viewModel.onEvent(ExportUiEvent.Open(shareAvailable = true))
        // Lets the old export finish after the dialog has been reopened.
        resume.countDown()

        // No command within 2 seconds: the old export neither shares its archive nor closes the
        // new dialog.
        assertNull(withTimeoutOrNull(2_000) { viewModel.commands.first() })
    }

    private fun write(path: Path, text: String) {
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
    }

    /**
     * Returns the names of all entries in the zip at the given path, in archive order.
     */
    private fun entryNames(path: String): List<String> =
        ZipFile(path).use { zip -> zip.entries().toList().map { it.name } }

    /**
     * Uses Unconfined for main and the real dispatchers for the rest, with sync mapped to IO.
     */
    private object MainUnconfined : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val default = Dispatchers.Default
        override val io = Dispatchers.IO
        override val sync = Dispatchers.IO
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
