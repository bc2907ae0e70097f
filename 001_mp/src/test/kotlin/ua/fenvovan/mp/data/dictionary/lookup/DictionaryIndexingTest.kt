/*
 * Tests the dictionary lookup index. The first test works on lookupRepository directly: it builds
 * the index, searches it, adds a lexicon, sees the index go stale and rebuilds it. The second
 * builds the index through the graph's indexing coordinator, installs a dictionary, tells the
 * graph, and polls until the new dictionary's topics can be found. Files from earlier runs are
 * deleted first so that writing them counts as a change.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.desktopCacheDirectory
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.lookupRepository
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeDictionary
import ua.fenvovan.mp.testmodules.writeLexicon

/** Job 25: installed dictionaries are indexed into the lookup cache, and re-indexed after a change. */
class DictionaryIndexingTest {
    @Test
    fun indexIsBuiltAndGoesStaleWhenADictionaryIsAdded() = runBlocking {
        writeDictionary(appDataFolder(), "DXD")
        Files.deleteIfExists(appDataFolder().resolve("modules/DXL.dictionary.SQLite3"))
        val graph = testGraph()
        val repository = lookupRepository(graph)

        assertEquals(DictionaryLookupIndexingOutcome.Success, repository.ensureBuilt())
        assertTrue(repository.isReady())
        // "lov" searched from the beginning of topics finds "LOVE", so case is ignored.
        val hits = repository.searchTopicsContaining(listOf("lov"), listOf("DXD"), fromBeginning = true, rowOffset = 0, maxHits = 10)
        assertEquals(listOf("LOVE"), hits?.hits?.map { it.topic })

        writeLexicon(appDataFolder(), "DXL")
        // A new dictionary file makes the built index out of date until ensureBuilt runs again.
        assertFalse(repository.isUpToDate())
        assertEquals(DictionaryLookupIndexingOutcome.Success, repository.ensureBuilt())
        assertTrue(repository.isReady())
    }

    @Test
    fun anInstalledDictionaryIsIndexedAfterTheModulesChangeEvent() = runBlocking {
        writeDictionary(appDataFolder(), "DXE")
        Files.deleteIfExists(appDataFolder().resolve("modules/DXF.dictionary.SQLite3"))
        val graph = testGraph()
        val coordinator = graph.workspaceScreenDependencies.dictionaryLookupIndexingCoordinator
        // Polls every 100 ms, for up to 30 seconds, until the coordinator reports the lookup
        // ready.
        withTimeout(30_000) { while (!coordinator.prepareDictionaryLookup()) delay(100) }

        // A dictionary installed after the index was built is indexed once the graph hears of it.
        writeDictionary(appDataFolder(), "DXF")
        graph.onInstalledModulesChanged()
        // Each look at the graph's index opens it afresh, as it is after the rebuild.
        suspend fun indexedTopics() = runCatching {
            // A search that fails while the index is being rebuilt counts as no result, so the
            // loop keeps polling.
            lookupRepository(graph, desktopCacheDirectory())
                .searchTopicsContaining(listOf("lov"), listOf("DXF"), fromBeginning = true, rowOffset = 0, maxHits = 10)
                ?.hits?.map { it.topic }
        }.getOrNull()
        // Polls every 200 ms, for up to 30 seconds, until DXF's topic "LOVE" is found.
        withTimeout(30_000) { while (indexedTopics() != listOf("LOVE")) delay(200) }
    }
}
