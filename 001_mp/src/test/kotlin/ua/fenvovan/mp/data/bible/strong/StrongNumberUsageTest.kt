/*
 * Tests lookups of the verses that carry Strong's numbers, in the module SUB written by
 * writeStrongBible before the test graph is built. Most checks call the graph's strongNumberUsage
 * repository through fetchHits. One feeds marked-up text to StrongNumberUsageHighlight.process and
 * reads the summary it fills. Two drive the usage view model with events and wait on its state
 * flow. Hits are compared as "book chapter:verse" strings or as verse numbers.
 */
package ua.fenvovan.mp.data.bible.strong

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageAppearance
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageHighlight
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageSummary
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeStrongBible

/** Job 26: the verses that use a Strong's number (one or several, with AND / OR, within a book set). */
class StrongNumberUsageTest {
    private val graph = run {
        writeStrongBible(appDataFolder(), "SUB")
        testGraph()
    }
    private val repository = graph.workspaceScreenDependencies.strongNumberUsage.repository

    /**
     * Numbers combine with AND unless told otherwise, and null books means no book-set limit; null
     * from fetchHits passes through as null.
     */
    private fun verses(topics: List<String>, and: Boolean = true, books: Set<Int>? = null) = runBlocking {
        repository.fetchHits("SUB", topics, books, moduleInfo = null, combineWithAnd = and)
    }?.map { "${it.bookShortName} ${it.chapterNumber}:${it.verseNumber}" }

    @Test
    fun versesWithTheNumbersAreListed() {
        assertEquals(listOf("John 3:16", "John 3:17"), verses(listOf("G2889")))
        // With AND only John 3:16 carries both G25 and G2889.
        assertEquals(listOf("John 3:16"), verses(listOf("G25", "G2889")))
        // With OR both John verses match, since each carries G2889.
        assertEquals(listOf("John 3:16", "John 3:17"), verses(listOf("G25", "G2889"), and = false))
    }

    @Test
    fun bookSetAndTestamentLimitTheHits() {
        // The book set {10} is Genesis, so the John hits are dropped.
        assertEquals(emptyList(), verses(listOf("G2889"), books = setOf(10)))
        // The same number with the H prefix finds nothing, so the prefix letter is part of the
        // number being matched.
        assertEquals(emptyList(), verses(listOf("H2889")))
        // An unknown module gives null, not an empty list.
        assertEquals(null, runBlocking { repository.fetchHits("NOPE", listOf("G25"), null, null, true) })
    }

    @Test
    fun theWordsOfAStrongNumberStopAtThePreviousNumber() {
        val summary = StrongNumberUsageSummary.emptySummary()
        // Worked example: the words for <S>25</S> are taken back only to the end of the previous
        // number, 2316, so G25 gets "so loved", not "For God so loved"; prefixLetter 'G' turns the
        // bare "25" into "G25".
        StrongNumberUsageHighlight.process(
            "For God<S>2316</S>so loved<S>25</S> the world<S>2889</S>",
            StrongNumberUsageHighlight.Options(topics = listOf("G25"), prefixLetter = 'G'),
            summary,
        )
        // The summary is keyed by number, then by the words found before it.
        assertEquals(setOf("so loved"), summary.getValue("G25").keys)
    }

    @Test
    fun aWordPickedInTheSummaryFiltersTheVerses() = runBlocking {
        val viewModel = graph.workspaceScreenDependencies.strongNumberUsage.viewModel()
        val appearance = StrongNumberUsageAppearance(Material1Defaults.appearanceStyle(), useNightMode = false)
        viewModel.onEvent(StrongNumberUsageUiEvent.Open(ProfilePrefsDefaults.common, "G2316", "SUB", null, appearance, "", "en"))
        // Waits up to 30 seconds for loading to end with both John verses listed.
        withTimeout(30_000) { viewModel.state.first { !it.loading && it.items.size == 2 } }

        // John 3:16 gives "for god", John 3:17 "god" alone.
        viewModel.onEvent(StrongNumberUsageUiEvent.SummaryHyperlinkClicked("W:god"))
        val filtered = withTimeout(10_000) { viewModel.state.first { !it.loading } }.items
        // clear() runs before the assertion, so a failed assertion doesn't skip it.
        viewModel.clear()
        // Only verse 17 is left: "W:god" picks the phrase "god", which John 3:17 gives, while John
        // 3:16 gives "for god".
        assertEquals(listOf(17), filtered.map { it.verseNumber })
    }

    @Test
    fun switchingAndOrSearchesAgain() = runBlocking {
        val viewModel = graph.workspaceScreenDependencies.strongNumberUsage.viewModel()
        val appearance = StrongNumberUsageAppearance(Material1Defaults.appearanceStyle(), useNightMode = false)
        viewModel.onEvent(StrongNumberUsageUiEvent.Open(ProfilePrefsDefaults.common, "G25 G2889", "SUB", null, appearance, "", "en"))
        // With two items shown at first, the dialog opens combining the numbers with OR.
        withTimeout(30_000) { viewModel.state.first { !it.loading && it.items.size == 2 } }

        // With AND only John 3:16 has both numbers.
        viewModel.onEvent(StrongNumberUsageUiEvent.StrongNumberUsageByAndChanged(byAnd = true))
        val combined = withTimeout(10_000) { viewModel.state.first { !it.loading } }.items
        viewModel.clear()
        // After switching to AND the search runs again and keeps only verse 16.
        assertEquals(listOf(16), combined.map { it.verseNumber })
    }
}
