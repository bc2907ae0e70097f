/*
 * Builds the shareable text of selected verses from loaded chapter contents and returns it as a
 * BibleVersesInfo. gather returns an empty result at once when nothing is selected or the contents
 * yield no blocks. Otherwise it converts the contents into blocks. When a numbering mapping is
 * given, it remaps both the blocks and the selection. It also reads text direction and quote
 * conventions from the contents. It then passes everything, with a BibleVersesInfoFormatter, to
 * SelectedVersesInfoGatherer. The formatter gets each chapter's highest verse number from a
 * lambda: from the remapped blocks under current numbering, or else from reference data, or else
 * from the loaded words.
 */
package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataSnapshot
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

class GatherSelectedVersesUseCase {
    /**
     * The selection, contents and settings drive the result; the optional arguments default to no
     * reference data, native numbering and no explanation copying.
     */
    fun gather(
        bookNumber: Int,
        bookAbbreviation: String,
        bookTitle: String,
        moduleAbbreviation: String,
        chapterContents: List<BibleChapterContent>,
        verseSelection: BibleVerseSelection,
        selectingIndividualWords: Boolean,
        settings: VersesSharingSettings,
        referenceData: BibleReferenceDataSnapshot? = null,
        toCurrentChapterVerse: ((Int, Int, Int) -> BibleChapterVerse)? = null,
        copyingExplanations: Boolean = false,
    ): BibleVersesInfo {
        if (!verseSelection.hasSelection()) {
            return BibleVersesInfo.empty()
        }

        // When copyingExplanations is true, explanations are converted as if they were verse text,
        // so they can end up in the copied output.
        val nativeBlocks = BibleContentSelectedVersesBlockConverter.blocksFromChapterContents(
            bookNumber = bookNumber,
            chapterContents = chapterContents,
            explanationsAsVerseText = copyingExplanations,
        )
        if (nativeBlocks.isEmpty()) return BibleVersesInfo.empty()

        // Blocks and selection are remapped to the current numbering only when a mapping is supplied.
        val blocks = toCurrentChapterVerse?.let { SelectedVersesCurrentNumbering.remapBlocks(nativeBlocks, it) } ?: nativeBlocks
        val remappedVerseSelection = toCurrentChapterVerse?.let {
            SelectedVersesCurrentNumbering.remapSelection(bookNumber, verseSelection, it)
        } ?: verseSelection

        // A title that is empty or only whitespace falls back to the abbreviation, so a blank
        // title with abbreviation "Gen" is shown as "Gen".
        val displayedBookTitle = bookTitle.ifBlank { bookAbbreviation }
        // One right-to-left word anywhere in the native chapter contents makes the whole output
        // right-to-left, even if the selection lies elsewhere.
        val chapterContentsRightToLeft = chapterContents.any { chapterContent ->
            chapterContent.blocks.any { block ->
                block.words.any { word ->
                    word.direction == TextDirection.RIGHT_TO_LEFT
                }
            }
        }
        // Each quote convention is turned on as soon as any loaded chapter sets it.
        val leftDoubleQuoteIsClosing = chapterContents.any { it.leftDoubleQuoteIsClosing }
        val leftGuillemetOnTheRight = chapterContents.any { it.leftGuillemetOnTheRight }
        val copyingContext = BibleVersesInfoFormatter(
            bookAbbreviation,
            displayedBookTitle,
            moduleAbbreviation,
            rightToLeftWriting = chapterContentsRightToLeft,
            leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
            leftGuillemetOnTheRight = leftGuillemetOnTheRight,
            maxVerseNumberInChapter = { currentBookNumber: Int, chapterNumber: Int ->
                if (toCurrentChapterVerse != null) {
                    // Current numbering: the maximum is taken from the remapped blocks.
                    SelectedVersesCurrentNumbering.maxVerseNumberInChapter(blocks, currentBookNumber, chapterNumber)
                } else {
                    // The lookup uses the book number supplied by the formatter, not the
                    // bookNumber argument. It falls back to scanning loaded content when
                    // referenceData is null or has no entry for that chapter.
                    referenceData?.maxVerseNumberByBookAndChapter?.get(
                        BibleBookChapter(currentBookNumber, chapterNumber),
                    ) ?: chapterContents.maxVerseFromLoadedContent(chapterNumber)
                }
            },
        )

        // A new line per verse applies only when verse numbers are copied. Skipped text is always
        // marked with an ellipsis where allowLeadingAndTrailingEllipsis permits, and subheading
        // abbreviations are not added.
        return SelectedVersesInfoGatherer.gather(
            bibleModule = copyingContext,
            blocks = blocks,
            verseSelectedStateChecker = BibleVerseSelectionStateChecker(remappedVerseSelection, selectingIndividualWords),
            forIndividualWords = selectingIndividualWords,
            withVerseNumbers = settings.copyingWithVerseNumbers,
            simplifyingReferenceAtTheBeginning = settings.effectiveSimplifyingReferenceAtTheBeginning(),
            everyVerseFromNewLine = settings.copyingWithVerseNumbers && settings.copyingEveryVerseWithNewLine,
            allowLeadingAndTrailingEllipsis = settings.allowLeadingAndTrailingEllipsis,
            insertEllipsisForSkippedTextAndVerseNumbers = true,
            includeAncillaryInformation = settings.copyingAncillaryInformation,
            includeSubheadingAbbreviations = false,
            emptyLineAfterHeadings = settings.addingEmptyLineAfterHeadings,
            versesReferenceType = settings.copyVersesReferenceType,
            referenceWithModuleAbbreviation = settings.referenceWithModuleAbbreviation,
            referenceWithModuleAbbreviationAtTheBeginning = settings.referenceWithModuleAbbreviationAtTheBeginning,
            referenceWithModuleAbbreviationInParentheses = settings.referenceWithModuleAbbreviationInParentheses,
            mainBibleModuleAbbreviation = settings.mainBibleModuleAbbreviation,
            referenceOnSeparateLine = settings.referenceOnSeparateLine,
            encloseCitedTextIntoQuotes = settings.enclosingCitedTextIntoQuotes,
            enclosingQuotes = settings.enclosingQuotes,
            verseNumbersSubscriptIfFalseSuperscriptIfTrue = settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue,
        )
    }

    /**
     * Returns the largest verse number among the words of the given chapter's blocks, so words in
     * verses 1, 2 and 5 give 5. The result is 0 when the chapter isn't loaded or has no words.
     */
    private fun List<BibleChapterContent>.maxVerseFromLoadedContent(chapterNumber: Int): Int =
        BibleChapterContent.blocksFor(this, chapterNumber).orEmpty()
            .flatMap { block -> block.words }
            .maxOfOrNull { word -> word.verseNumber }
            ?: 0
}
