/*
 * Runs first-run downloading of default modules against an in-process HTTP server that serves a
 * registry info file, a zipped registry and one module zip. The registry lists two Bibles, but
 * only the entry marked def true has a zip served. The desktop graph is built with the registry
 * URL property pointing at the server, and its initial download coordinator is taken out by
 * reflection and run while every progress snapshot is recorded. The assertions check that there is
 * no error, that FRT is the primary Bible, that it is the only download in the last snapshot, and
 * that the Bible repository lists it. stop undoes the server, the property and the downloaded
 * file.
 */
package ua.fenvovan.mp.data.module.initial

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress

/**
 * Job 2, first-run download of the default modules: the desktop graph on a fresh data folder
 * reads a registry served in-process, downloads its default Bible and opens it.
 */
class FirstRunModuleDownloadTest {
    /**
     * Port 0 picks a free port; the socket is bound at creation, so the port can be read before
     * start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @AfterTest
    fun stop() {
        server.stop(0)
        System.clearProperty("fenvovan.registry.url")
        // Deletes the installed FRT file under XDG_DATA_HOME, so a later run starts without the
        // module.
        Files.deleteIfExists(Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules", "FRT.SQLite3"))
    }

    @Test
    fun defaultBibleIsDownloadedAndOpens() = runBlocking {
        val base = "http://127.0.0.1:${server.address.port}"
        // Newer than any registry cached in the data folder before.
        val version = System.currentTimeMillis()
        // OTHER has def false and no context is created for its zip, so the test only passes if
        // the coordinator does not need OTHER.
        val registry = """
            {"version": $version, "hosts": [{"alias": "local", "path": "$base/modules/%s", "priority": 1, "weight": 1}],
             "downloads": [
              {"abr": "FRT", "lng": "en", "des": "Test Bible", "fil": "FRT", "upd": "2026-01-15",
               "url": "{local}FRT.zip", "siz": "1K", "lst": "FRT.SQLite3", "dep": "", "def": true},
              {"abr": "OTHER", "lng": "en", "des": "Not default", "fil": "OTHER", "upd": "2026-01-15",
               "url": "{local}OTHER.zip", "siz": "1K", "lst": "OTHER.SQLite3", "dep": "", "def": false}
             ]}
        """.trimIndent()
        // All contexts are created before server.start() below.
        serve("/registry_info.json", """{"version": $version}""".encodeToByteArray())
        serve("/registry.zip", zip("registry.json", registry.encodeToByteArray()))
        serve("/modules/FRT.zip", zip("FRT.SQLite3", bibleModule()))
        server.start()
        // Set before the graph is created.
        System.setProperty("fenvovan.registry.url", base)

        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val coordinator = initialDownloadCoordinator(graph)
        val progress = mutableListOf<InitialModuleDownloadProgress>()
        // The callback appends each progress snapshot; the coordinator returns a result that holds
        // an error message or the chosen primary Bible.
        val result = coordinator.downloadInitialModules { progress += it }

        assertNull(result.errorMessage)
        assertEquals("FRT", result.primaryBibleModuleAbbreviation)
        // Only the last snapshot is checked; it must list FRT and nothing else.
        assertEquals(listOf("FRT"), progress.last().moduleDownloads.map { it.abbreviation })
        assertTrue("FRT" in graph.bibleModuleRepository.listModuleAbbreviations())
    }

    /**
     * Reads the non-public coordinator field of the graph by reflection.
     */
    private fun initialDownloadCoordinator(graph: AppGraph): InitialModuleDownloadCoordinator =
        AppGraph::class.java.getDeclaredField("initialModuleDownloadCoordinator")
            .apply { isAccessible = true }
            .get(graph) as InitialModuleDownloadCoordinator

    /**
     * Each call adds one fixed-body context; a path without a context is answered by the server
     * itself, not by this handler.
     */
    private fun serve(path: String, body: ByteArray) {
        server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            // Closing the response body through use also finishes the exchange, so no explicit
            // close is needed here.
            exchange.responseBody.use { it.write(body) }
        }
    }

    /**
     * Builds a one-verse SQLite Bible in a temporary file and returns its bytes after deleting the
     * file.
     */
    private fun bibleModule(): ByteArray {
        val file = Files.createTempFile("FRT", ".SQLite3")
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("CREATE TABLE info (name TEXT, value TEXT)")
                statement.executeUpdate("INSERT INTO info VALUES ('description', 'Test Bible'), ('language', 'en')")
                statement.executeUpdate("CREATE TABLE books (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT)")
                statement.executeUpdate("INSERT INTO books VALUES ('#ffffff', 10, 'Gen', 'Genesis')")
                statement.executeUpdate("CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)")
                statement.executeUpdate("INSERT INTO verses VALUES (10, 1, 1, 'In the beginning.')")
            }
        }
        return Files.readAllBytes(file).also { Files.delete(file) }
    }

    /**
     * The stream is closed by use before the bytes are taken, so the archive is complete.
     */
    private fun zip(name: String, bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * Reports canRestart = false and does nothing on restart.
     */
    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
