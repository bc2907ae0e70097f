package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

data class UserDefinedLinkSideState(
    val start: BibleReference? = null,
    val end: BibleReference? = null,
    val selected: Boolean = false,
    /** True when the next assigned position sets the link's start; false sets the end. */
    val startSelected: Boolean = true,
) {
    fun label(bookAbbreviationFor: (Int) -> String): String {
        val s = start ?: return ""
        // A blank abbreviation falls back to the book number.
        val bookAbbr = bookAbbreviationFor(s.bookNumber).ifBlank { s.bookNumber.toString() }
        // A missing verse is formatted as 0.
        val sv = formatChapterVerse(s.chapterNumber, s.verseNumber ?: 0)
        val e = end
        return when {
            // A missing END, or an END equal to START, shows only the START.
            e == null || (e.bookNumber == s.bookNumber && e.chapterNumber == s.chapterNumber && e.verseNumber == s.verseNumber) ->
                "$bookAbbr $sv"
            // In the same book and chapter, only the END verse follows the dash.
            e.bookNumber == s.bookNumber && e.chapterNumber == s.chapterNumber ->
                "$bookAbbr $sv-${e.verseNumber ?: 0}"
            else -> {
                val eBook = bookAbbreviationFor(e.bookNumber).ifBlank { e.bookNumber.toString() }
                "$bookAbbr $sv – $eBook ${formatChapterVerse(e.chapterNumber, e.verseNumber ?: 0)}"
            }
        }
    }

    /**
     * Places [reference] at the selected (START/END) position, then drops an inconsistent
     * START/END pair (see [preventInconsistentStartAndEnd]).
     */
    fun withAssignedPosition(reference: BibleReference): UserDefinedLinkSideState {
        val assigned = if (startSelected) copy(start = reference) else copy(end = reference)
        return assigned.preventInconsistentStartAndEnd(editingStart = startSelected)
    }

    /**
     * A START/END pair is kept only when both lie in the same book and chapter and the END comes
     * after the START. Otherwise the END is cleared; when the END was just set ([editingStart] is
     * false), it becomes the new START.
     */
    private fun preventInconsistentStartAndEnd(editingStart: Boolean): UserDefinedLinkSideState {
        val s = start ?: return this
        val e = end ?: return this
        val incompatible = if (e.bookNumber == s.bookNumber && e.chapterNumber == s.chapterNumber) {
            // END equal to START counts as incompatible too, so a one-verse pair never keeps an
            // END.
            ChapterVerseValue.of(e.chapterNumber, e.verseNumber ?: 0) <=
                ChapterVerseValue.of(s.chapterNumber, s.verseNumber ?: 0)
        } else {
            true
        }
        if (!incompatible) return this
        // Example: START 3:16, then END set to 3:10 gives START 3:10 and no END; when START is set
        // to 3:20 against END 3:18, START stays 3:20 and END is cleared.
        return if (editingStart) copy(end = null) else copy(start = e, end = null)
    }
}
