/*
 * An immutable value holding the options that control how selected verses are formatted when
 * copied or shared, with a default for each option. Callers read the stored flags directly, but
 * should ask effectiveSimplifyingReferenceAtTheBeginning for the simplified-reference option,
 * since it only applies when other flags allow it. A preview variant and a text-only preset are
 * built from the same constructor and copy.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class VersesSharingSettings(
    val setName: String = "",
    val allowLeadingAndTrailingEllipsis: Boolean = true,
    val copyVersesReferenceType: Int = 1,
    val referenceWithModuleAbbreviation: Boolean = false,
    val referenceWithModuleAbbreviationAtTheBeginning: Boolean = true,
    val referenceWithModuleAbbreviationInParentheses: Boolean = false,
    val mainBibleModuleAbbreviation: String = "",
    val referenceOnSeparateLine: Boolean = false,
    val copyingAncillaryInformation: Boolean = false,
    val addingEmptyLineAfterHeadings: Boolean = false,
    val enclosingCitedTextIntoQuotes: Boolean = true,
    val enclosingQuotes: EnclosingQuotes = EnclosingQuotes.DOUBLE_SYMMETRICAL,
    val copyingWithVerseNumbers: Boolean = false,
    val simplifyingReferenceAtTheBeginning: Boolean = false,
    val copyingEveryVerseWithNewLine: Boolean = true,
    val verseNumbersSubscriptIfFalseSuperscriptIfTrue: Boolean? = null,
    val replacingAlternativeNonAsciiCharsWhenCopying: Boolean = false,
    val autoCopyVerses: Boolean = false,
    val cancelIndividualWordsSelectionModeAfterUsage: Boolean = false,
    val preservingListItemsSelectionOrder: Boolean = false,
) {

    /**
     * The stored flag alone is not enough: with the defaults, setting
     * simplifyingReferenceAtTheBeginning to true still yields false, because quotes are on and
     * verse numbers are off.
     */
    fun effectiveSimplifyingReferenceAtTheBeginning(): Boolean =
        simplifyingReferenceAtTheBeginning && isSimplifyingReferenceAtTheBeginningPossible

    // Only reference types 1 and 2 allow the simplified reference at the beginning
    val isSimplifyingReferenceAtTheBeginningPossible: Boolean
        get() = copyingWithVerseNumbers &&
                !enclosingCitedTextIntoQuotes &&
                verseNumbersSubscriptIfFalseSuperscriptIfTrue == null &&
                (copyVersesReferenceType == 1 ||
                        copyVersesReferenceType == 2)

    /**
     * Keeps every other option, so the preview differs from the real output only in omitting
     * ancillary information and the empty lines after headings.
     */
    fun forCopyShareDialogPreview(): VersesSharingSettings =
        copy(copyingAncillaryInformation = false, addingEmptyLineAfterHeadings = false)

    companion object {

        // Reference type 0 and a non-null verse number flag mean
        // isSimplifyingReferenceAtTheBeginningPossible is false for this preset. Any option not
        // listed keeps its constructor default.
        val TEXT_ONLY = VersesSharingSettings(
            allowLeadingAndTrailingEllipsis = false,
            copyVersesReferenceType = 0,
            enclosingCitedTextIntoQuotes = false,
            copyingEveryVerseWithNewLine = false,
            verseNumbersSubscriptIfFalseSuperscriptIfTrue = false,
            replacingAlternativeNonAsciiCharsWhenCopying = true,
            cancelIndividualWordsSelectionModeAfterUsage = true,
        )
    }
}
