/*
 * Declares what a Bible module needs in order to prepare selected verses for copying: the
 * separator strings, the largest verse number per book and chapter, number and reference
 * formatting, and cleanup of spaces around punctuation. makeVersesInfo then combines the
 * references, the verse text and the copy options into one BibleVersesInfo.
 */
package ua.fenvovan.mp.domain.bible.sharing

/**
 * Context needed for Bible module preparing portions of text to copying.
 */
interface BibleModuleCopyingContext {

    val wordsSeparator: String

    val rangeSeparator: String

    val chapterAndVerseSeparator: String

    val verseListSeparator: String

    val referenceListCommaSeparator: String

    val referenceListSemicolonSeparator: String

    val additionalSeparatorForBetterRightToLeftPresentation: String

    fun getMaxVerseNumberInCurrentVersification(bookNumber: Int, chapterNumber: Int): Int

    fun makeNumberString(number: Int): String

    /**
     * The flag is nullable, so callers may pass neither subscript nor superscript, and the
     * implementation decides what null means.
     */
    fun makeVerseNumberPrefix(verseNumber: Int, verseNumbersSubscriptIfFalseSuperscriptIfTrue: Boolean?): String

    fun makeChapterAndVerseReferenceString(chapterNumber: Int, verseNumber: Int): String

    fun removeUnneededSpaceBeforePunctuationOptionallySurroundedWithTags(text: String): String

    fun removeUnneededSpaceAfterPunctuationOptionallySurroundedWithTags(text: String): String

    /**
     * Returns both plain and HTML forms, with and without the reference in the configured style.
     */
    fun makeVersesInfo(forceReferenceWithModuleAbbreviation: Boolean, bookNumber: Int, fullChapterAndVersesReference: String, chapterAndVersesReferenceToAddBeforeText: String, versesText: String,
                       copyVersesReferenceType: Int, referenceWithModuleAbbreviation: Boolean, referenceWithModuleAbbreviationAtTheBeginning: Boolean, referenceWithModuleAbbreviationInParentheses: Boolean,
                       mainBibleModuleAbbreviation: String?, referenceOnSeparateLine: Boolean, enclosingCitedTextIntoQuotes: Boolean, enclosingQuotes: EnclosingQuotes): BibleVersesInfo

}
