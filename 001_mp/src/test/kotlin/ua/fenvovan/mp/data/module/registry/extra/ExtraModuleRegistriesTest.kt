/*
 * Runs the graph's extra module registry repository against an in-process server whose single path
 * answers from the mutable description field: a string gives a 200 registry JSON with one KJV
 * module, and null gives a 500. The test rejects a non-HTTP URL, then fetches and saves the
 * registry and lists its module. It refreshes twice, once with a new description and once while
 * the server fails, and then deletes the registry.
 */
package ua.fenvovan.mp.data.module.registry.extra

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryException
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryRepository

/**
 * Job 70, extra module registries: a registry added by its URL is saved, refreshed from that URL
 * (kept as it was when the URL fails) and deleted.
 */
class ExtraModuleRegistriesTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Read on every request, so the test changes the server's answer by assigning this field.
     */
    private var description: String? = "Friends"

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun registryIsAddedRefreshedAndDeleted() = runBlocking {
        server.createContext("/friends.registry.json") { exchange ->
            val body = description?.let {
                """{"file_name": "friends.registry.json", "description": "$it", "modules": [
                    {"file_name": "KJV.SQLite3.zip", "language_code": "en", "download_url": "https://friends.example/KJV.zip"}]}"""
                    .encodeToByteArray()
            }
            // A null description yields 500 with no body.
            if (body == null) exchange.sendResponseHeaders(500, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/friends.registry.json"
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val repository = AppGraph::class.java.getDeclaredField("extraModuleRegistryRepository")
            .apply { isAccessible = true }
            .get(graph) as ExtraModuleRegistryRepository

        // A URL with the ftp scheme is rejected with ExtraModuleRegistryException.
        assertFailsWith<ExtraModuleRegistryException> { repository.fetchRegistry("ftp://friends.example/r.json") }
        repository.saveRegistry(repository.fetchRegistry(url))
        assertTrue(repository.isUrlAlreadyAdded(url, exceptFileName = null))
        assertEquals(listOf("KJV"), repository.listDownloadableModules().map { it.abbreviation })

        description = "Friends, new"
        // refreshAllRegistries returns the registries as they stand after the refresh.
        assertEquals(listOf("Friends, new"), repository.refreshAllRegistries().map { it.description })
        description = null
        // The server now fails, and the saved registry keeps the description from the last good
        // refresh.
        assertEquals(listOf("Friends, new"), repository.refreshAllRegistries().map { it.description })

        // Registries are deleted by their file name, not by URL.
        repository.deleteRegistry("friends.registry.json")
        assertEquals(emptyList(), repository.listRegistries())
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
