/*
 * Checks module sharing in two ways. The first test writes four small files into the modules
 * folder under XDG_DATA_HOME and asks the graph's archive creator, taken by reflection, for the
 * SHR Bible archive. The test expects SHR.zip to hold only SHR.SQLite3 and not SHR's commentary or
 * the similarly named SHRX and SHRO, and expects an unknown module to throw. The second test
 * writes a Bible with the test helpers and drives the module manager view model until it emits a
 * ShareModuleArchive command.
 */
package ua.fenvovan.mp.data.module.share

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.share.ModuleShareArchiveCreator
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModuleManagementItem
import ua.fenvovan.mp.feature.module.ModuleManagementUiCommand
import ua.fenvovan.mp.feature.module.ModuleManagementUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 72, share a module file: the module's own installed file, and no other module's, zipped for sharing. */
class ModuleShareTest {
    @Test
    fun archiveHoldsTheModuleFilesOnly() = runBlocking<Unit> {
        val modules = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules")
        Files.createDirectories(modules)
        // The commentary file and the SHRX and SHRO names share the SHR prefix, so matching by
        // prefix alone would pull them into the archive.
        val files = listOf("SHR.SQLite3", "SHR.commentaries.SQLite3", "SHRX.SQLite3", "SHRO.SQLite3").map(modules::resolve)
        // Each file holds its own name as text.
        files.forEach { Files.writeString(it, it.fileName.toString()) }
        // finally removes the files even when an assertion inside fails.
        try {
            zipsOnlyItsFile()
        } finally {
            files.forEach(Files::delete)
        }
    }

    @Test
    fun moduleManagerOffersTheShareAndHandsOverTheArchive() = runBlocking<Unit> {
        writeBible(appDataFolder(), "SHRM")
        val viewModel = testGraph().workspaceScreenDependencies.moduleManagement.viewModel()
        viewModel.onEvent(ModuleManagementUiEvent.Open(profilePrefs = ProfilePrefs.DEFAULT))
        // The module list shows its share button only when the desktop can share a file.
        assertTrue(viewModel.state.value.moduleShareAvailable)
        // Built by hand as a present Bible with no registry entry.
        val item = ModuleManagementItem(
            kind = ModuleKind.BIBLE, abbreviation = "SHRM", language = "en", articleLanguage = "", description = "SHRM test Bible",
            updateDate = "", sizeText = "", locallyPresent = true, updateAvailable = false, downloadable = false, downloadableModule = null,
        )

        viewModel.onEvent(ModuleManagementUiEvent.ShareModule(item))

        // first skips any other command; withTimeout fails the test after 10 s if the share
        // command never comes.
        val command = withTimeout(10_000) { viewModel.commands.first { it is ModuleManagementUiCommand.ShareModuleArchive } }
        assertEquals("SHRM.zip", (command as ModuleManagementUiCommand.ShareModuleArchive).fileName)
    }

    private suspend fun zipsOnlyItsFile() {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val creator = AppGraph::class.java.getDeclaredField("moduleShareArchiveCreator")
            .apply { isAccessible = true }
            .get(graph) as ModuleShareArchiveCreator

        // assertNotNull also returns the value as non-null.
        val archive = assertNotNull(creator.createArchive(ModuleKind.BIBLE, "SHR"))

        assertEquals("SHR.zip", archive.fileName)
        // Sorted entry names give a stable comparison; use closes the ZipFile.
        val entries = ZipFile(archive.absolutePath).use { zip -> zip.entries().toList().map { it.name }.sorted() }
        assertEquals(listOf("SHR.SQLite3"), entries)
        // Asking for a module with no file throws IllegalStateException.
        assertFailsWith<IllegalStateException> { creator.createArchive(ModuleKind.BIBLE, "NONE") }
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
