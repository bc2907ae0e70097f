/*
 * Checks that typed text is recognised as Bible references, using one fixed data snapshot. The use
 * case reads the snapshot through a repository stub. It matches book names from the module's
 * abbreviations and from the known names for the given language. It then checks chapter and verse
 * against the per-book maxima. Text with an unknown book or an out-of-range chapter yields no
 * reference.
 */
package ua.fenvovan.mp.domain.bible.reference

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.bible.BibleReference

/** Job 9: a typed position ("Jn 2:5") is recognised as the book, chapter and verse to go to. */
class BiblePositionEntryTest {
    /**
     * The module abbreviations give "Gen" and "Jn", and the known abbreviations add the full
     * names. The maxima limit book 500 to 21 chapters and 500:2 to 25 verses.
     */
    private val snapshot = BibleReferenceDataSnapshot(
        modules = listOf(
            BibleReferenceModuleInfo(
                "SMPL",
                "en",
                listOf(BibleReferenceBookAbbreviation("Gen", "en", 10), BibleReferenceBookAbbreviation("Jn", "en", 500)),
            ),
        ),
        knownBookAbbreviations = listOf(
            BibleReferenceBookAbbreviation("Genesis", "en", 10),
            BibleReferenceBookAbbreviation("John", "en", 500),
        ),
        maxChapterNumberByBook = mapOf(10 to 50, 500 to 21),
        maxVerseNumberByBookAndChapter = mapOf(BibleBookChapter(500, 2) to 25, BibleBookChapter(10, 1) to 31),
    )
    /**
     * Every call of the stub returns the same snapshot, so recognition never depends on a refresh.
     */
    private val recognize = RecognizeBibleReferencesUseCase(object : BibleReferenceDataRepository {
        override suspend fun loadReferenceData() = snapshot
        override suspend fun invalidateReferenceData() = Unit
        override suspend fun refreshReferenceData() = snapshot
    })

    /**
     * Returns only the start reference of each match found in the text.
     */
    private fun starts(text: String) = runBlocking { recognize(text, "en").map { it.bibleReferenceStart } }

    @Test
    fun bookChapterAndVerseAreRecognised() {
        assertEquals(listOf(BibleReference(500, 2, 5)), starts("Jn 2:5"))
        // The full name "John" comes from knownBookAbbreviations and maps to the same book 500.
        assertEquals(500, starts("John 2:5").single()?.bookNumber)
    }

    @Test
    fun rangeHasAnEndAndUnknownBookOrChapterIsNotAReference() = runBlocking {
        val range = recognize("Gen 1:3-5", "en").single()
        assertEquals(BibleReference(10, 1, 3), range.bibleReferenceStart)
        // A range "3-5" keeps 3 as the start verse and gives 5 as the end verse.
        assertEquals(5, range.bibleReferenceEnd?.verseNumber)
        assertTrue(starts("Xyz 2:5").isEmpty())
        // Chapter 99 exceeds the 21 chapters recorded for book 500, so nothing is recognised.
        assertTrue(starts("Jn 99:1").isEmpty())
    }
}
