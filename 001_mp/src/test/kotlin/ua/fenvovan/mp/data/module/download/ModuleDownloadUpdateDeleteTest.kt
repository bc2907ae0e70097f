/*
 * Runs the desktop app graph against an in-process HTTP server that answers every path from the
 * in-memory files map, so the module download repository gets its registry and module zip locally.
 * Each test publishes a registry with one Bible entry, MUD, and points the registry URL system
 * property at the server. It then builds the graph and pulls the non-public repository out by
 * reflection. The first test checks install, update detection and uninstall through the
 * repository; the second runs the update through the module manager view model. The run helper
 * drains an operation flow and applies staged operations itself, since NoRestart reports that it
 * cannot restart.
 */
package ua.fenvovan.mp.data.module.download

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.sql.DriverManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.feature.module.ModuleManagementOperationKind
import ua.fenvovan.mp.feature.module.ModuleManagementUiEvent

/**
 * Job 69, download / update / delete modules: the module manager's repository on the desktop
 * graph installs a module from the registry, sees a newer registry date as an update, and deletes
 * the module again.
 */
class ModuleDownloadUpdateDeleteTest {
    /**
     * Port 0 lets the system pick a free port, read back from server.address when the base URL is
     * built; a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Keyed by request path and read on every request, so publishRegistry can replace entries
     * mid-test and the next request sees the new bytes.
     */
    private val files = mutableMapOf<String, ByteArray>()

    @AfterTest
    fun stop() {
        server.stop(0)
        // Clearing the property keeps a graph built later from pointing at this stopped server.
        System.clearProperty("fenvovan.registry.url")
    }

    @Test
    fun moduleIsDownloadedUpdatedAndDeleted() = runBlocking {
        // The root context catches every path; a path with no entry gets 404 with -1, meaning no
        // response body.
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Closing here ends the exchange on both the 404 and the 200 branch.
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Newer than any registry cached in the data folder before.
        val version = System.currentTimeMillis()
        publishRegistry(base, version, updated = "2026-01-15")
        files["/modules/MUD.zip"] = zip("MUD.SQLite3", bibleModule())
        // Set before the graph is created below.
        System.setProperty("fenvovan.registry.url", base)
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        // getDeclaredField with isAccessible reaches a field that is not public; the cast throws
        // ClassCastException if the field holds another type.
        val repository = AppGraph::class.java.getDeclaredField("moduleDownloadRepository")
            .apply { isAccessible = true }
            .get(graph) as FenvoVanModuleDownloadRepository

        // single() throws unless the registry lists exactly one module, which holds because
        // publishRegistry writes only MUD.
        val module = repository.loadModuleRegistry().modules.single()
        run(graph, repository.install(module))
        assertTrue("MUD" in graph.bibleModuleRepository.listModuleAbbreviations())
        // Each pair is locallyPresent to updateAvailable: installed, with no update yet.
        assertEquals(listOf(true to false), installedState(repository, repository.loadModuleRegistry().modules))

        // Raises the version by one and moves MUD's upd value later, so the next load gets a new
        // registry with a newer date for the installed module.
        publishRegistry(base, version + 1, updated = "2099-01-01")
        // Still installed, and now an update is available.
        assertEquals(listOf(true to true), installedState(repository, repository.loadModuleRegistry().modules))

        // Goes through run so a staged deletion is applied before the abbreviation list is
        // checked.
        run(graph, repository.uninstall(ModuleKind.BIBLE, "MUD"))
        assertFalse("MUD" in graph.bibleModuleRepository.listModuleAbbreviations())
    }

    @Test
    fun updateInTheModuleManagerIsAppliedAtOnce() = runBlocking<Unit> {
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val version = System.currentTimeMillis()
        publishRegistry(base, version, updated = "2026-01-15")
        files["/modules/MUD.zip"] = zip("MUD.SQLite3", bibleModule())
        System.setProperty("fenvovan.registry.url", base)
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val repository = AppGraph::class.java.getDeclaredField("moduleDownloadRepository")
            .apply { isAccessible = true }
            .get(graph) as FenvoVanModuleDownloadRepository
        // The module must be installed first so the manager shows MUD as present and can offer an
        // update.
        run(graph, repository.install(repository.loadModuleRegistry().modules.single()))
        val viewModel = graph.workspaceScreenDependencies.moduleManagement.viewModel()
        viewModel.onEvent(ModuleManagementUiEvent.Open(ModuleManagementDirection.MODULES, profilePrefs = ProfilePrefs.DEFAULT))
        // Waits up to 20 s for a state in which MUD has been matched to its registry entry;
        // withTimeout throws if that never happens.
        val item = withTimeout(20_000) {
            viewModel.state.first { state -> state.items.any { it.abbreviation == "MUD" && it.downloadableModule != null } }
        }.items.first { it.abbreviation == "MUD" }

        // The registry has not changed since install, so this update downloads the same registry
        // entry again.
        viewModel.onEvent(ModuleManagementUiEvent.StartOperation(item, ModuleManagementOperationKind.UPDATE))
        // The operation is done once its key leaves activeOperations.
        withTimeout(20_000) { viewModel.state.first { item.key !in it.activeOperations } }

        // The files staged over the installed module are applied right away, not left for a later start.
        assertTrue(graph.modulePendingOperationApplier.listScheduledModuleUpdates().none { it.abbreviation == "MUD" })
        // Removes MUD so the shared data folder does not keep it for other tests.
        run(graph, repository.uninstall(ModuleKind.BIBLE, "MUD"))
    }

    /**
     * Reduces each module to the locallyPresent and updateAvailable pair that the assertions
     * compare.
     */
    private suspend fun installedState(repository: FenvoVanModuleDownloadRepository, modules: List<DownloadableModule>) =
        repository.withInstalledModuleState(modules).map { it.locallyPresent to it.updateAvailable }

    // As the module manager does: staged changes are applied when the operation asks for a restart.
    private suspend fun run(graph: AppGraph, operation: Flow<ModuleDownloadProgress>) {
        // toList collects the whole flow, so run suspends until the operation ends, and an
        // exception from the flow reaches the test.
        val stages = operation.toList().map { it.stage }
        // Only an operation that reached READY_FOR_RESTART has staged work to apply; otherwise
        // nothing more is done.
        if (ModuleDownloadStage.READY_FOR_RESTART in stages) {
            // Draining the applier's flow makes sure the staged files are applied before run
            // returns.
            graph.modulePendingOperationApplier.applyPendingOperations().toList()
        }
    }

    /**
     * Writes registry_info.json carrying only the version, and registry.zip holding registry.json;
     * both carry the same version. MUD's url uses the host alias local, whose path points at
     * /modules/ on this server, and lst equals the entry name in the MUD zip.
     */
    private fun publishRegistry(base: String, version: Long, updated: String) {
        val registry = """
            {"version": $version, "hosts": [{"alias": "local", "path": "$base/modules/%s", "priority": 1, "weight": 1}],
             "downloads": [{"abr": "MUD", "lng": "en", "des": "Test Bible", "fil": "MUD", "upd": "$updated",
               "url": "{local}MUD.zip", "siz": "1K", "lst": "MUD.SQLite3", "dep": "", "def": true}]}
        """.trimIndent()
        files["/registry_info.json"] = """{"version": $version}""".encodeToByteArray()
        files["/registry.zip"] = zip("registry.json", registry.encodeToByteArray())
    }

    /**
     * Builds a minimal SQLite Bible with an info, a books and a verses table, one or two rows
     * each, and returns its bytes.
     */
    private fun bibleModule(): ByteArray {
        val file = Files.createTempFile("MUD", ".SQLite3")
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
        // The connection is already closed by use, so the bytes read are complete; the temporary
        // file is deleted after it is read.
        return Files.readAllBytes(file).also { Files.delete(file) }
    }

    /**
     * use closes the ZipOutputStream, which writes the archive's central directory, before
     * toByteArray reads the buffer.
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
