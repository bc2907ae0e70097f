package ua.fenvovan.mp.domain.bible.structure

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleWordKey

data class BibleChapterVerse(
    val chapterNumber: Int,
    val verseNumber: Int? = null,
) : Comparable<BibleChapterVerse> {

    /**
     * Whether [previous] exists and is in a different chapter than this position.
     */
    fun requiresScrollSurfaceReset(previous: BibleChapterVerse?): Boolean {
        // A null previous, as on first positioning, never requires a reset.
        return previous != null && previous.chapterNumber != chapterNumber
    }

    /**
     * True when the target book is not on the surface, or when the chapter changed from [previous]
     * and the target chapter is not on the surface.
     */
    fun requiresScrollSurfaceWipe(
        previous: BibleChapterVerse?,
        targetBookOnSurface: Boolean,
        targetChapterOnSurface: Boolean,
    ): Boolean {
        // A missing book forces a wipe whatever previous is.
        if (!targetBookOnSurface) return true
        return requiresScrollSurfaceReset(previous) && !targetChapterOnSurface
    }

    override fun compareTo(other: BibleChapterVerse): Int {
        val chapterComparison = chapterNumber.compareTo(other.chapterNumber)
        if (chapterComparison != 0) return chapterComparison
        // A null verse counts as Int.MAX_VALUE, so a chapter-only position sorts after every verse
        // of that chapter; (3, null) follows (3, 40).
        return (verseNumber ?: Int.MAX_VALUE).compareTo(other.verseNumber ?: Int.MAX_VALUE)
    }

    companion object {

        /** Chapter and verse of [reference]. */
        fun fromReference(reference: BibleReference): BibleChapterVerse {
            return BibleChapterVerse(
                chapterNumber = reference.chapterNumber,
                verseNumber = reference.verseNumber,
            )
        }

        /** Chapter and verse of [wordKey]. */
        fun fromWordKey(wordKey: BibleWordKey): BibleChapterVerse {
            return BibleChapterVerse(
                chapterNumber = wordKey.chapterNumber,
                verseNumber = wordKey.verseNumber,
            )
        }
    }
}
