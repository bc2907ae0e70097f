/*
 * Runs CommentarySearchRunner directly on commentary CSC, with Bible CSB as the module whose
 * references the hits navigate to. It checks word matching, accent folding and paging. The search
 * helper passes the query, the accent flag, a resume value and the page size. A page returns its
 * hits and a resume value, which is null when nothing is left; passing that resume value back
 * returns the next page.
 */
package ua.fenvovan.mp.feature.commentary.search

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeCommentary

/** Job 33: search the text of commentary modules; hits carry the verse to open. */
class CommentarySearchTest {
    private val graph = run {
        writeBible(appDataFolder(), "CSB")
        writeCommentary(appDataFolder(), "CSC")
        testGraph()
    }
    /**
     * The runner is built from the same repository, data source and versification coordinator that
     * the graph's commentary-for-verse feature holds.
     */
    private val runner = graph.workspaceScreenDependencies.commentaryForVerse.let {
        CommentarySearchRunner(it.commentaryRepository, it.moduleDataSource, it.versificationCoordinator, DefaultDispatcherProvider())
    }

    private fun search(query: String, ignoreAccents: Boolean = false, maxHits: Int = 10, resume: CommentarySearchResume? = null) =
        runBlocking { runner.search(query, listOf("CSC"), ignoreAccents, "CSB", resume, maxHits) }

    @Test
    fun wordsOfTheQueryMustAllOccur() {
        // Matching ignores case and needs every word of the query. So "god LOVE" hits only the
        // article on 500 3:16, while "love nicodemus" hits nothing because no article holds both
        // words.
        val page = search("god LOVE")
        assertEquals(1, page.hits.size, page.hits.toString())
        assertEquals(500, page.hits.single().navigationReference.bookNumber)
        assertEquals(16, page.hits.single().navigationReference.verseNumber)
        assertNull(page.resume)
        assertEquals(0, search("love nicodemus").hits.size)
    }

    @Test
    fun accentInsensitiveSearchAndPaging() {
        assertEquals(1, search("Nicodémus", ignoreAccents = true).hits.size)
        // "o" matches more than two articles, so a page of two carries a resume value. The next
        // page must hold only hits that were not on the first page.
        val first = search("o", maxHits = 2)
        assertEquals(2, first.hits.size)
        val rest = search("o", maxHits = 2, resume = first.resume)
        assertTrue(rest.hits.isNotEmpty(), "second page after ${first.resume}")
        assertTrue(rest.hits.none { it in first.hits })
    }
}
