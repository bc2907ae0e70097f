package ua.fenvovan.mp.data.module.share

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.share.ModuleShareArchiveCreator

/** Job 72, share a module file: the module's own installed file, and no other module's, zipped for sharing. */
class ModuleShareTest {
    @Test
    fun archiveHoldsTheModuleFilesOnly() = runBlocking<Unit> {
        val modules = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules")
        Files.createDirectories(modules)
        val files = listOf("SHR.SQLite3", "SHR.commentaries.SQLite3", "SHRX.SQLite3", "SHRO.SQLite3").map(modules::resolve)
        files.forEach { Files.writeString(it, it.fileName.toString()) }
        try {
            zipsOnlyItsFile()
        } finally {
            files.forEach(Files::delete)
        }
    }

    private suspend fun zipsOnlyItsFile() {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val creator = AppGraph::class.java.getDeclaredField("moduleShareArchiveCreator")
            .apply { isAccessible = true }
            .get(graph) as ModuleShareArchiveCreator

        val archive = assertNotNull(creator.createArchive(ModuleKind.BIBLE, "SHR"))

        assertEquals("SHR.zip", archive.fileName)
        val entries = ZipFile(archive.absolutePath).use { zip -> zip.entries().toList().map { it.name }.sorted() }
        assertEquals(listOf("SHR.SQLite3"), entries)
        assertFailsWith<IllegalStateException> { creator.createArchive(ModuleKind.BIBLE, "NONE") }
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
