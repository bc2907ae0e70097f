/*
 * Describes a request to compare verses across modules and turns it into per-book verse
 * selections. resolvedPositions prefers explicit versePositions, otherwise building references
 * from the selection in bookNumber; orderedBookGroups groups those references by book.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

data class VersesInDifferentModulesRequest(
    val windowId: String,
    val moduleAbbreviation: String,
    val bookNumber: Int,
    val bookAbbreviation: String,
    val bookTitle: String,
    val verseSelection: BibleVerseSelection,
    val selectingIndividualWords: Boolean,
    val versePositions: List<BibleReference> = emptyList(),
    val alwaysShowCurrentModule: Boolean = true,
) {
    /**
     * Explicit positions win even if they span other books; selected verses without a verse number
     * are dropped.
     */
    fun resolvedPositions(): List<BibleReference> =
        versePositions.ifEmpty {
            verseSelection.selectedVerses().mapNotNull { verse ->
                verse.verseNumber?.let { verseNumber ->
                    BibleReference(bookNumber, verse.chapterNumber, verseNumber, moduleAbbreviation = moduleAbbreviation)
                }
            }
        }

    fun orderedBookGroups(): List<BookVerseGroup> {
        val groupedVerses = mutableMapOf<Int, MutableMap<BibleChapterVerse, Set<Int>>>()
        resolvedPositions().forEach { position ->
            val verseNumber = position.verseNumber ?: return@forEach
            // A repeated chapter and verse in one book hits the same key, so duplicates collapse
            // into one entry with an empty word set.
            groupedVerses
                .getOrPut(position.bookNumber) { mutableMapOf() }[BibleChapterVerse(position.chapterNumber, verseNumber)] = emptySet()
        }
        // Groups follow the order in which each book first appears, because mutableMapOf keeps
        // insertion order.
        return groupedVerses.map { (bookNumber, verseMap) ->
            BookVerseGroup(
                bookNumber = bookNumber,
                verseSelection = BibleVerseSelection(verseMap),
            )
        }
    }

    data class BookVerseGroup(
        val bookNumber: Int,
        val verseSelection: BibleVerseSelection,
    )
}
