/*
 * Lets callers ask whether a whole verse is selected or whether one word in it was selected
 * individually.
 */
package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

interface VerseSelectedStateChecker {
    fun isVerseSelected(chapterAndVerse: BibleChapterVerse): Boolean
    fun isWordIndividuallySelected(chapterNumber: Int, verseNumber: Int, wordNumber: Int): Boolean
}
