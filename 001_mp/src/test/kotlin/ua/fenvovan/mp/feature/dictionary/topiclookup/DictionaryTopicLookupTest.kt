/*
 * Tests headword lookup over dictionary TLD and lexicon TLL, both through
 * DictionaryTopicLookupRunner directly and through the lookup view model. The runner gets the
 * dictionary repository and a lookup repository whose index can be built on demand. The first test
 * searches before and after ensureBuilt and expects the same WORLD hit either way. The second test
 * waits on the graph's indexing coordinator, opens the view model with a query, searches, taps the
 * first item and expects an OpenTopic command.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.lookupRepository
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeDictionary
import ua.fenvovan.mp.testmodules.writeLexicon

/** Job 23: headword lookup across dictionaries, through the lookup index or module by module. */
class DictionaryTopicLookupTest {
    private val graph = run {
        writeDictionary(appDataFolder(), "TLD")
        writeLexicon(appDataFolder(), "TLL")
        testGraph()
    }
    /**
     * The lookup repository is created from the graph by a test helper and is handed to the runner
     * below.
     */
    private val lookup = lookupRepository(graph)
    private val runner = DictionaryTopicLookupRunner(
        graph.workspaceScreenDependencies.dictionaryWindow.dictionaryRepository, lookup, DefaultDispatcherProvider(),
    )

    private fun search(query: String, fromBeginning: Boolean) =
        runBlocking { runner.search(query, listOf("TLD", "TLL"), fromBeginning, resume = null, maxHits = 20) }.hits

    @Test
    fun topicsAreFoundWithAndWithoutTheIndex() {
        // No index yet: each module is scanned.
        assertEquals(listOf("WORLD"), search("orl", fromBeginning = false).map { it.topic })

        runBlocking { lookup.ensureBuilt() }
        assertEquals(listOf("WORLD"), search("orl", fromBeginning = false).map { it.topic })
        // "orl" lies inside WORLD, not at its start, so fromBeginning gives no hit.
        assertEquals(emptyList(), search("orl", fromBeginning = true))
        // "g2" from the beginning matches three lexicon headwords, and each hit is tagged with the
        // LEXICON window kind.
        val lexiconHit = search("g2", fromBeginning = true).map { it.topic to it.windowKind }.toSet()
        assertEquals(
            setOf("G25" to DictionaryWindowKind.LEXICON, "G26" to DictionaryWindowKind.LEXICON, "G2889" to DictionaryWindowKind.LEXICON),
            lexiconHit,
        )
    }

    @Test
    fun aFirstTapOnAHitOpensItsArticle() = runBlocking {
        // The graph's own lookup index is brought up to date first (the shared test folder may hold
        // one built before TLD was written).
        val coordinator = graph.workspaceScreenDependencies.dictionaryLookupIndexingCoordinator
        // Polls every 100 ms, for up to 30 seconds, until prepareDictionaryLookup returns true.
        withTimeout(30_000) { while (!coordinator.prepareDictionaryLookup()) delay(100) }
        val viewModel = graph.dictionaryTopicLookupViewModel()
        viewModel.onEvent(DictionaryTopicLookupUiEvent.Open(ProfilePrefsDefaults.common, "TLD", initialQuery = "wor"))
        viewModel.onEvent(DictionaryTopicLookupUiEvent.Search)
        // Waits for grouped results before tapping; item 0 is expected to be the WORLD hit.
        withTimeout(10_000) { viewModel.state.first { it.groups.isNotEmpty() } }

        // With the profile's default click mode, a tap opens the topic.
        viewModel.onEvent(DictionaryTopicLookupUiEvent.ItemClicked(0))
        val opened = withTimeout(10_000) { viewModel.commands.filterIsInstance<DictionaryTopicLookupUiCommand.OpenTopic>().first() }
        // The command names module TLD and topic WORLD.
        assertEquals(DictionaryTopicLookupUiCommand.OpenTopic("TLD", "WORLD"), opened)
    }
}
