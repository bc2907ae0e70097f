/*
 * Formats selected verses or words of the test module through GatherSelectedVersesUseCase and
 * compares the texts it builds for copying. Chapter 3 of book 500 is loaded once per test instance
 * and shared by both tests. The copy helper takes the sharing preferences from the profile
 * defaults, picks the settings set with the given id for the COPY action, and passes them to the
 * gather call together with the book names and the selection.
 */
package ua.fenvovan.mp.domain.bible.sharing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 37: selected verses or words of a Bible window as the copy and share actions format them. */
class VersesCopyTest {
    /**
     * This block must stay above the graph property. Initializers and init blocks run in source
     * order, so the module must be written before the graph and the chapters are loaded.
     */
    init {
        writeBible(appDataFolder(), "TST")
    }

    private val graph = testGraph()
    private val chapters = runBlocking {
        BibleModuleTextRepositoryImpl(moduleDataSource = graph.bibleModuleRepository).loadChapterContents("TST", 500, listOf(3))
    }
    private val preferences = VersesSharingPreferences.from(ProfilePrefs.DEFAULT)

    /**
     * An empty word set for a verse stands for the whole verse. When selectingWords is true, the
     * sets are read as word indexes.
     */
    private fun copy(selection: Map<BibleChapterVerse, Set<Int>>, selectingWords: Boolean = false, setId: String = "main") =
        GatherSelectedVersesUseCase().gather(
            500, "Jn", "John", "TST", chapters, BibleVerseSelection(selection), selectingWords,
            preferences.withActiveSetId(VersesSharingAction.COPY, setId).activeSettings(VersesSharingAction.COPY),
        )

    @Test
    fun wholeVersesAreCopiedWithTheReferenceOfTheActiveSet() {
        val verses = mapOf(BibleChapterVerse(3, 16) to emptySet<Int>(), BibleChapterVerse(3, 17) to emptySet())
        val info = copy(verses)
        // Verses 16 and 17 are merged into the range 3:16-17, which comes before the quoted text
        // of both verses.
        assertEquals("Jn 3:16-17: \"For God so loved the world God sent not his Son to condemn the world\"", info.plainTextWithReferenceInConfiguredStyle)
        // In the HTML form, the reference and its colon are wrapped in bold, and the quoted text
        // follows.
        assertEquals("<b>Jn 3:16-17: </b>", info.htmlTextWithReferenceInConfiguredStyle.substringBefore('"'))
        // The "text-only" set gives exactly the plain text, with no reference added.
        assertEquals(info.plainText, copy(verses, setId = "text-only").plainTextWithReferenceInConfiguredStyle)
    }

    @Test
    fun selectedWordsAreCopiedWithEllipsis() {
        val info = copy(mapOf(BibleChapterVerse(3, 16) to setOf(2, 3)), selectingWords = true)
        // Word indexes 2 and 3 pick "God so" out of "For God so loved…". Each gap before and after
        // the chosen words becomes an ellipsis.
        assertEquals("Jn 3:16: \"… God so …\"", info.plainTextWithReferenceInConfiguredStyle)
    }
}
