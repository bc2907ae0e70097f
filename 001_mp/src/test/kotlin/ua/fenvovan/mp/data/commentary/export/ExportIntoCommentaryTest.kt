/*
 * Tests exporting remarks into a new personal commentary module, through the remarks review
 * dependencies of the test graph. Three remarks are set on module EXPT, loaded by the review
 * loader, turned into articles and exported as MYC with a reference recogniser. The module info
 * and articles are then read back through the commentary repository.
 */
package ua.fenvovan.mp.data.commentary.export

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.feature.bible.markup.review.remarksReviewReferenceRecognizer
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 44: export remarks into a personal commentary module, as the remarks review's export dialog does. */
class ExportIntoCommentaryTest {
    /**
     * Initialisers run in order of declaration, so EXPT exists before testGraph() is called.
     */
    init {
        writeBible(appDataFolder(), "EXPT")
    }

    private val graph = testGraph()
    private val remarks = graph.workspaceScreenDependencies.remarksReview

    @Test
    fun remarksOfOneVerseBecomeOneArticleOfTheNewModule() = runBlocking<Unit> {
        // Two remarks on John 3:16 (words 1 and 3) and one on Gen 1:1 test the grouping of remarks
        // by verse.
        graph.bibleMarkupRepository.setRemark("EXPT", 500, BibleWordKey(3, 16, 1), BibleVerseRemark("love"))
        graph.bibleMarkupRepository.setRemark("EXPT", 500, BibleWordKey(3, 16, 3), BibleVerseRemark("see John 3:17"))
        graph.bibleMarkupRepository.setRemark("EXPT", 10, BibleWordKey(1, 1, 0), BibleVerseRemark("start"))
        val items = remarks.loader.load("EXPT", emptyList())

        // The abbreviation has spaces around it and detailedInfo is blank; the checks below read
        // them back trimmed, as "MYC" and "".
        val error = remarks.exportIntoCustomCommentary.export(
            moduleAbbreviation = " MYC ",
            language = "en",
            description = "My remarks",
            detailedInfo = "  ",
            articles = remarks.commentaryExportArticles("EXPT", items),
            recognizeReferences = remarksReviewReferenceRecognizer(remarks, "en"),
        )

        // A null result means the export succeeded.
        assertNull(error)
        val info = remarks.commentaryRepository.readModuleInfo("MYC")!!
        assertEquals(listOf("My remarks", "en", ""), listOf(info.description, info.language, info.detailedInfo))
        val john = remarks.commentaryRepository.loadArticlesForBook("MYC", 500)
        // Both John 3:16 remarks end up in one article starting at 3:16.
        assertEquals(listOf(3 to 16), john.map { it.chapterNumberFrom to it.verseNumberFrom })
        assertTrue(john.single().text.startsWith("love"), john.single().text)
        // "see John 3:17" was recognised as a reference, so the article holds a link.
        assertTrue("<a" in john.single().text, john.single().text)
        assertEquals(listOf("start"), remarks.commentaryRepository.loadArticlesForBook("MYC", 10).map { it.text })
    }
}
