package ua.fenvovan.mp.common.port

import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * A folder listed while files in it are replaced by atomic writes (temp file moved over the
 * target, as the look-up index and the widget do): a temp file gone by the time it is read is
 * not listed, and the listing does not throw.
 */
class DesktopDirectoryFileSystemTest {
    @Test
    fun listingWhileFilesAreReplacedSkipsVanishedFiles() {
        val root = Files.createTempDirectory("listing")
        val fileSystem = DesktopDirectoryFileSystem(root)
        val data = ByteArray(4096)
        runBlocking { fileSystem.writeAtomically("indexes/index.db", data) }
        val writer = thread {
            runBlocking { repeat(3000) { fileSystem.writeAtomically("indexes/index.db", data) } }
        }
        runBlocking {
            while (writer.isAlive) {
                val indexes = fileSystem.listFiles("indexes").filter { it.path == "indexes/index.db" }
                assertEquals(listOf(data.size.toLong()), indexes.map { it.sizeBytes })
            }
        }
        writer.join()
        root.toFile().deleteRecursively()
    }
}
