/*
 * Holds the Bible position picker's display settings and the last chapter and verse per book, as
 * an immutable value. The update methods return copies rather than changing state, and DEFAULT
 * reads its values from the shared profile defaults.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLastPosition
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionButtonAction
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition

data class BiblePositionPreferences(
    val selectionMode: BiblePositionSelectionMode,
    val buttonAction: BiblePositionButtonAction,
    val bookLayout: BiblePositionBookLayout,
    val fullBookNames: Boolean,
    val showVerseCountsWhenSelectingChapter: Boolean,
    val fitAllButtonsWithoutScrolling: Boolean,
    val newTestamentFromNewLine: Boolean,
    val showApocryphaIfPresent: Boolean,
    val showButtonsBackground: Boolean,
    val lastPositionsByBook: Map<Int, BiblePositionBookLastPosition>,
) {
    fun withBookLastPosition(position: SavedBiblePosition): BiblePositionPreferences {
        // A book or chapter of zero or below is ignored and the same instance is returned, so such
        // positions never enter the map.
        return if (position.bookNumber > 0 && position.chapterNumber > 0) {
            withBookLastPosition(position.bookNumber, position.chapterNumber, position.verseNumber)
        } else {
            this
        }
    }

    fun withBookLastPosition(reference: BibleReference): BiblePositionPreferences {
        return if (reference.bookNumber > 0 && reference.chapterNumber > 0) {
            withBookLastPosition(reference.bookNumber, reference.chapterNumber, reference.verseNumber)
        } else {
            this
        }
    }

    fun withBookLastPosition(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int?,
    ): BiblePositionPreferences {
        // Adding the pair replaces any earlier entry for that book. A missing verse is stored as
        // 1, so book 40, chapter 5 with no verse becomes chapter 5, verse 1.
        val updatedPositions = lastPositionsByBook + (bookNumber to BiblePositionBookLastPosition(
            chapterNumber = chapterNumber,
            verseNumber = verseNumber ?: 1,
        ))
        // associate builds an insertion-ordered map, so after sorting, iteration runs in ascending
        // book number.
        return copy(
            lastPositionsByBook = updatedPositions
                .entries
                .sortedBy { it.key }
                .associate { entry -> entry.key to entry.value },
        )
    }

    companion object {
        /**
         * The getter reads the profile defaults again on each access instead of caching them.
         */
        val DEFAULT: BiblePositionPreferences
            get() = ProfilePrefsDefaults.common.bible.position
    }
}
