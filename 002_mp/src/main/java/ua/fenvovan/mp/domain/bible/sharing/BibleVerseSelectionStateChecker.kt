/*
 * Answers verse and word selection queries for the copying code by delegating to a
 * BibleVerseSelection.
 */
package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

class BibleVerseSelectionStateChecker(
    private val selection: BibleVerseSelection,
    private val selectingIndividualWords: Boolean,
) : VerseSelectedStateChecker {

    override fun isVerseSelected(chapterAndVerse: BibleChapterVerse): Boolean =
        selection.isVerseSelected(chapterAndVerse)

    /**
     * Always false while selectingIndividualWords is false, without asking the selection; a null
     * word set for the verse also yields false through == true.
     */
    override fun isWordIndividuallySelected(chapterNumber: Int, verseNumber: Int, wordNumber: Int): Boolean =
        selectingIndividualWords &&
                selection
                    .selectedWordsInVerse(BibleChapterVerse(chapterNumber, verseNumber))
                    ?.contains(wordNumber) == true
}
