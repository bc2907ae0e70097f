package ua.fenvovan.mp.data.bible.search

import androidx.compose.ui.graphics.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.search.BibleSearchResultDisplayOptions
import ua.fenvovan.mp.feature.bible.search.BibleSearchUiEvent
import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeStrongBible

/** Job 28: search the Bible text (words, whole words, case, book set, several modules, paging). */
class BibleSearchTest {
    private val runner = run {
        writeBible(appDataFolder(), "BSA")
        writeStrongBible(appDataFolder(), "BSB")
        testGraph().workspaceScreenDependencies.bibleSearch.search.runner
    }

    private fun found(request: BibleSearchRequest) = runBlocking { runner.run(request) }
        .verses.map { "${it.reference.moduleAbbreviation} ${it.bookShortName} ${it.reference.chapterNumber}:${it.reference.verseNumber}" }

    @Test
    fun wordsAreFoundInEveryModule() {
        assertEquals(
            listOf("BSA John 3:16", "BSA John 3:17", "BSB John 3:16", "BSB John 3:17"),
            found(BibleSearchRequest("WORLD", listOf("BSA", "BSB"))).sorted(),
        )
        assertEquals(listOf("BSA John 3:16"), found(BibleSearchRequest("loved world", listOf("BSA"))))
    }

    @Test
    fun optionsNarrowTheHits() {
        assertEquals(emptyList(), found(BibleSearchRequest("World", listOf("BSA"), isCaseSensitive = true)))
        assertEquals(listOf("BSA Gen 1:1"), found(BibleSearchRequest("God", listOf("BSA"), bookNumbers = setOf(10))))
        assertEquals(emptyList(), found(BibleSearchRequest("wor", listOf("BSA"), isWholeWords = true)))
        val firstPage = runBlocking { runner.run(BibleSearchRequest("god", listOf("BSA"), maxHits = 2)) }
        val rest = found(BibleSearchRequest("god", listOf("BSA"), maxHits = 2, resume = firstPage.resume))
        assertEquals(listOf("BSA John 3:17"), rest)
    }

    @Test
    fun excludedWordsAndGroupsAreHonoured() {
        assertEquals(listOf("BSA Gen 1:1", "BSA John 3:16"), found(BibleSearchRequest("~world | loved", listOf("BSA"))))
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
            return withTimeout(20_000) { viewModel.state.first { it.hasCompletedSearch && !it.searchInProgress } }
                .displayedVerses.map { "${it.bookShortName} ${it.chapter}:${it.verse}" }
        }
        assertEquals(listOf("John 3:16", "John 3:17"), search("world"))
        assertEquals(listOf("Gen 1:1"), search("beginning"))
    }
}
