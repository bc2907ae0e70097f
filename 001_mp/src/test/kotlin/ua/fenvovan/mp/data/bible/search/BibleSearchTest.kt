/*
 * Tests Bible text search at two levels: the search runner taken from the test graph, called
 * directly with BibleSearchRequest values, and BibleSearchViewModel, driven by UI events and
 * watched through its state flow. The modules BSA and BSB are written into the app data folder
 * before the graph is built. Two tests build the view model by hand with a clipboard that records
 * what is copied, and one adds a 60-verse module to check paging. Hits are turned into "module
 * book chapter:verse" strings so whole lists can be compared.
 */
package ua.fenvovan.mp.data.bible.search

import androidx.compose.ui.graphics.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.search.BibleSearchResultDisplayOptions
import ua.fenvovan.mp.feature.bible.search.BibleSearchUiEvent
import ua.fenvovan.mp.feature.bible.search.BibleSearchViewModel
import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeModule
import ua.fenvovan.mp.testmodules.writeStrongBible

/** Job 28: search the Bible text (words, whole words, case, book set, several modules, paging). */
class BibleSearchTest {
    /**
     * The modules are written before testGraph() is called, so the runner's graph can find BSA and
     * BSB.
     */
    private val runner = run {
        writeBible(appDataFolder(), "BSA")
        writeStrongBible(appDataFolder(), "BSB")
        testGraph().workspaceScreenDependencies.bibleSearch.search.runner
    }

    /**
     * Runs the request to the end, blocking, and keeps only the verses, e.g. "BSA John 3:16".
     */
    private fun found(request: BibleSearchRequest) = runBlocking { runner.run(request) }
        .verses.map { "${it.reference.moduleAbbreviation} ${it.bookShortName} ${it.reference.chapterNumber}:${it.reference.verseNumber}" }

    @Test
    fun wordsAreFoundInEveryModule() {
        // "WORLD" in capitals still hits "world" in both modules, so matching ignores case by
        // default; the list is sorted because the order across modules is not asserted.
        assertEquals(
            listOf("BSA John 3:16", "BSA John 3:17", "BSB John 3:16", "BSB John 3:17"),
            found(BibleSearchRequest("WORLD", listOf("BSA", "BSB"))).sorted(),
        )
        // With two words only John 3:16 is found, so a verse must hold both "loved" and "world" to
        // match.
        assertEquals(listOf("BSA John 3:16"), found(BibleSearchRequest("loved world", listOf("BSA"))))
    }

    @Test
    fun optionsNarrowTheHits() {
        // With case sensitivity on, "World" with a capital matches none of BSA's verses.
        assertEquals(emptyList(), found(BibleSearchRequest("World", listOf("BSA"), isCaseSensitive = true)))
        // Limiting the books to {10} keeps only the Genesis hit for "God".
        assertEquals(listOf("BSA Gen 1:1"), found(BibleSearchRequest("God", listOf("BSA"), bookNumbers = setOf(10))))
        // With whole words, "wor" no longer matches as the start of "world".
        assertEquals(emptyList(), found(BibleSearchRequest("wor", listOf("BSA"), isWholeWords = true)))
        // The first page stops after 2 hits; passing its resume value goes on from there and
        // yields only the third "god" hit, John 3:17.
        val firstPage = runBlocking { runner.run(BibleSearchRequest("god", listOf("BSA"), maxHits = 2)) }
        val rest = found(BibleSearchRequest("god", listOf("BSA"), maxHits = 2, resume = firstPage.resume))
        assertEquals(listOf("BSA John 3:17"), rest)
    }

    @Test
    fun excludedWordsAndGroupsAreHonoured() {
        // "~world" matches verses without "world" (Gen 1:1), and "| loved" adds John 3:16, which
        // has "loved".
        assertEquals(listOf("BSA Gen 1:1", "BSA John 3:16"), found(BibleSearchRequest("~world | loved", listOf("BSA"))))
        // Excluding the group drops only the verse holding both words, John 3:16, and keeps Gen
        // 1:1 and John 3:17.
        assertEquals(listOf("BSA Gen 1:1", "BSA John 3:17"), found(BibleSearchRequest("~(loved & world)", listOf("BSA"))))
    }

    @Test
    fun aSecondSearchInTheOpenDialogReplacesTheResults() = runBlocking {
        val viewModel = testGraph().bibleSearchViewModel()
        viewModel.onEvent(BibleSearchUiEvent.Open(ProfilePrefs.DEFAULT, "BSA", null, "", ""))
        viewModel.onEvent(BibleSearchUiEvent.SyncDisplayOptions(BibleSearchResultDisplayOptions(Color.Red, Color.Blue)))
        suspend fun search(query: String): List<String> {
            viewModel.onEvent(BibleSearchUiEvent.QueryChanged(query))
            viewModel.onEvent(BibleSearchUiEvent.Search)
            // Waits until the state shows a finished search that is no longer running; the
            // 20-second limit makes a stuck search fail the test instead of hanging it.
            return withTimeout(20_000) { viewModel.state.first { it.hasCompletedSearch && !it.searchInProgress } }
                .displayedVerses.map { "${it.bookShortName} ${it.chapter}:${it.verse}" }
        }
        // The second query shows only Gen 1:1, so its hits replace the John hits of the first
        // rather than being appended.
        assertEquals(listOf("John 3:16", "John 3:17"), search("world"))
        assertEquals(listOf("Gen 1:1"), search("beginning"))
    }

    /**
     * Plain texts handed to the recording clipboard, in order; its size counts how many copies
     * happened.
     */
    private val copies = mutableListOf<String>()

    /** The dialog's view model as the graph builds it, with a clipboard that records what is copied. */
    private fun openedViewModel(module: String) = testGraph().let { graph ->
        BibleSearchViewModel(
            runSearch = { request, onProgress, onChunk -> graph.workspaceScreenDependencies.bibleSearch.search.runner.run(request, onProgress, onChunk) },
            moduleDataSource = graph.bibleModuleRepository,
            moduleCatalogRepository = graph.moduleCatalogRepository,
            clipboard = object : Clipboard {
                // Only the plain text is recorded; the HTML form is ignored.
                override fun copyText(plainText: String, htmlText: String?) { copies += plainText }
            },
            textShare = object : TextShare {
                // Sharing does nothing here.
                override fun shareText(text: String, subject: String) = Unit
            },
            dispatcherProvider = DefaultDispatcherProvider(),
        ).also {
            // Opens the dialog on the given module and sets display colours, the same two events
            // the graph-built test sends.
            it.onEvent(BibleSearchUiEvent.Open(ProfilePrefs.DEFAULT, module, null, "", ""))
            it.onEvent(BibleSearchUiEvent.SyncDisplayOptions(BibleSearchResultDisplayOptions(Color.Red, Color.Blue)))
        }
    }

    /** Sends [event] (Search or LoadMore) and returns the verses shown once the search is over. */
    private suspend fun BibleSearchViewModel.shownAfter(event: BibleSearchUiEvent): List<String> {
        onEvent(event)
        // Same wait as in the search helper: a finished search no longer running, within 20
        // seconds.
        return withTimeout(20_000) { state.first { it.hasCompletedSearch && !it.searchInProgress } }
            .displayedVerses.map { "${it.bookShortName} ${it.chapter}:${it.verse}" }
    }

    @Test
    fun deselectingTheLastSelectedVerseCopiesNothing() = runBlocking {
        val viewModel = openedViewModel("BSA")
        viewModel.onEvent(BibleSearchUiEvent.QueryChanged("world"))
        assertEquals(listOf("John 3:16", "John 3:17"), viewModel.shownAfter(BibleSearchUiEvent.Search))
        // The selection action on the first hit selects it and copies once; the same action again
        // deselects it, and the count must stay at 1.
        viewModel.onEvent(BibleSearchUiEvent.ResultItemAction(0, selectionAction = true))
        assertEquals(1, copies.size, copies.toString())
        viewModel.onEvent(BibleSearchUiEvent.ResultItemAction(0, selectionAction = true))
        assertEquals(1, copies.size, copies.toString())
    }

    @Test
    fun loadMoreShowsTheHitsPastTheFirstFifty() = runBlocking {
        // BSM holds 60 verses, Psalm 150:1 to 150:60, each reading "Praise the Lord", so every
        // verse is a hit.
        writeModule(
            appDataFolder(), "BSM.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('description', 'BSM test Bible')",
            "CREATE TABLE books (book_number NUMERIC, short_name TEXT, long_name TEXT)",
            "INSERT INTO books VALUES (230, 'Ps', 'Psalms')",
            "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
            "INSERT INTO verses VALUES " + (1..60).joinToString { "(230, 150, $it, 'Praise the Lord')" },
        )
        val viewModel = openedViewModel("BSM")
        viewModel.onEvent(BibleSearchUiEvent.QueryChanged("praise"))
        // The first search shows 50 of the 60 hits; LoadMore then shows all 60.
        assertEquals(50, viewModel.shownAfter(BibleSearchUiEvent.Search).size)
        assertEquals(60, viewModel.shownAfter(BibleSearchUiEvent.LoadMore).size)
    }
}
