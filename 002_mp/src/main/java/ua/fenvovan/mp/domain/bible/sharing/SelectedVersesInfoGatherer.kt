/*
 * Turns a selection of Bible verses into shareable text plus a chapter-and-verse reference. gather
 * walks every fragment of every block in order, skips fragments that cannot be copied, and asks
 * the VerseSelectedStateChecker whether each verse, or in word mode each word, is selected.
 * Selected verse text, headings and cross references are appended to one growing string, with
 * separators, verse numbers and ellipses marking skipped parts. Verse numbers of the current
 * chapter are collected into a list that is flushed as "chapter:verses" into the full reference
 * whenever the chapter changes and once more at the end. The result is passed to the module's
 * makeVersesInfo, and the small private helpers answer questions about fragment applicability,
 * ellipses already at the end of the text, and verse adjacency.
 */
package ua.fenvovan.mp.domain.bible.sharing

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

/**
 * The object keeps no fields; all state lives in locals of gather, so separate calls share
 * nothing.
 */
@StabilityInferred(parameters = 1)
object SelectedVersesInfoGatherer {

    /**
     * Expects the fragments of blocks in reading order, all compared by chapter and verse number
     * within each block's bookNumber. The text and reference are built in a single pass, and the
     * cleanup and formatting options are forwarded to bibleModule.makeVersesInfo.
     */
    fun gather(
        bibleModule : BibleModuleCopyingContext,
        blocks: List<SelectedVersesBlock>,
        verseSelectedStateChecker: VerseSelectedStateChecker,
        forIndividualWords: Boolean,
        withVerseNumbers: Boolean,
        simplifyingReferenceAtTheBeginning : Boolean,
        everyVerseFromNewLine: Boolean,
        allowLeadingAndTrailingEllipsis : Boolean,
        insertEllipsisForSkippedTextAndVerseNumbers : Boolean,
        includeAncillaryInformation: Boolean,
        includeSubheadingAbbreviations : Boolean,
        emptyLineAfterHeadings: Boolean,
        versesReferenceType: Int,
        referenceWithModuleAbbreviation : Boolean,
        referenceWithModuleAbbreviationAtTheBeginning : Boolean,
        referenceWithModuleAbbreviationInParentheses : Boolean,
        mainBibleModuleAbbreviation : String?,
        referenceOnSeparateLine: Boolean,
        encloseCitedTextIntoQuotes : Boolean,
        enclosingQuotes : EnclosingQuotes,
        verseNumbersSubscriptIfFalseSuperscriptIfTrue : Boolean?) : BibleVersesInfo {
        // Used between words, before and after ellipses, and between verses when they are not each
        // put on a new line.
        val wordsSeparator = bibleModule.wordsSeparator

        // Accumulates the copied text, HTML tags included, because fragments are taken from
        // textWithHtmlTags.
        var selectedText = ""
        // Filled only for the first chapter taken, and used only when
        // simplifyingReferenceAtTheBeginning is set.
        var selectedTextReferenceToAddBeforeText = ""
        // Finished "chapter:verses" groups joined by referenceListSemicolonSeparator.
        var selectedTextFullReference = ""
        // Verse list of the chapter currently being collected, such as "14-16, 18"; it is moved
        // into selectedTextFullReference when the chapter changes.
        var selectedVersesReference = ""
        // Position of the last fragment actually appended; 0 means nothing has been taken yet, and
        // several branches rely on that.
        var lastTakenChapterNumber = 0
        var lastTakenVerseNumber = 0
        // Position of the previous copyable fragment, whether selected or not, used to detect the
        // first fragment of a new verse.
        var currentChapterNumber = 0
        var currentVerseNumber = 0
        var firstSelectedChapterNumber = 0
        // First verse of the current run; a range end is appended only when the run got past it.
        var firstSelectedVerseInChapter = 0
        var someVerseTextAlreadyTaken = false
        var lastTakenBlockType = BibleParagraphType.UNDEFINED
        var lastTakenFragmentOrigin : String? = null
        // True while the current verse already has text, so the next fragment is joined with a
        // separator instead of a verse number.
        var somePartOfVerseTaken = false
        // Set when unselected text or verses were passed over; it drives the insertion of
        // ellipses.
        var notSelectedPartJustSkipped = false
        // True while a contiguous run of taken verses is open in the reference.
        var selectionStarted = false
        var isLastTakenVerseTakenToTheEnd = false

        // An extra newline after headings, added on top of the single line break.
        val headingSeparation = if (emptyLineAfterHeadings) "\n" else ""

        for (block in blocks) {
            for ((fragmentIndex, fragment) in block.fragments.withIndex()) {
                // Non-copyable fragments are ignored entirely; they neither end a run nor update
                // the current position.
                if (!isApplicableForCopying(fragment, includeAncillaryInformation))
                    continue
                val isVerseSelected = verseSelectedStateChecker.isVerseSelected(
                    BibleChapterVerse(fragment.chapterNumber, fragment.verseNumber))
                val isIndividualWordSelected = verseSelectedStateChecker.isWordIndividuallySelected(
                    fragment.chapterNumber, fragment.verseNumber, fragment.wordNumber)
                var isFirstWordApplicableForCopying = false
                // First fragment of a new verse.
                if (currentChapterNumber != fragment.chapterNumber
                    || currentVerseNumber != fragment.verseNumber
                ) {
                    isFirstWordApplicableForCopying = true
                    // The new verse directly follows the last taken one, for example 3:16 then
                    // 3:17, or 3:36 then 4:1 when chapter 3 has 36 verses, so the last taken verse
                    // counts as finished unless something unselected was skipped in between.
                    if (fragment.chapterNumber == lastTakenChapterNumber
                        && fragment.verseNumber == lastTakenVerseNumber + 1
                        || fragment.chapterNumber == lastTakenChapterNumber + 1
                        && fragment.verseNumber == 1
                        && lastTakenVerseNumber == bibleModule.getMaxVerseNumberInCurrentVersification(block.bookNumber, lastTakenChapterNumber)
                    ) {
                        isLastTakenVerseTakenToTheEnd = !notSelectedPartJustSkipped
                    }
                    currentChapterNumber = fragment.chapterNumber
                    currentVerseNumber = fragment.verseNumber
                } else if (fragment.chapterNumber == lastTakenChapterNumber
                            && fragment.verseNumber == lastTakenVerseNumber
                            && forIndividualWords
                            && !isIndividualWordSelected)
                    // In word mode, an unselected word after taken words of the same verse means
                    // that verse was not taken to its end.
                    isLastTakenVerseTakenToTheEnd = false
                if (isVerseSelected) {
                    // A selected verse that is not adjacent to the last taken one closes the open
                    // run. For example, with 14 to 16 taken and then 3:18, "14" gets the range end
                    // "16" here, and 18 is added later as a new list item.
                    if (selectionStarted
                        && block.type == BibleParagraphType.VERSE
                        && (fragment.chapterNumber != lastTakenChapterNumber
                                || fragment.verseNumber != lastTakenVerseNumber)
                        && !isAdjacentSelectedPosition(block.bookNumber, fragment.chapterNumber,
                            fragment.verseNumber, lastTakenChapterNumber, lastTakenVerseNumber, bibleModule)) {
                        if (lastTakenVerseNumber > firstSelectedVerseInChapter) {
                            selectedVersesReference += bibleModule.rangeSeparator +
                                    bibleModule.makeNumberString(lastTakenVerseNumber)
                        }
                        selectionStarted = false
                        notSelectedPartJustSkipped = true
                        if (!forIndividualWords)
                            isLastTakenVerseTakenToTheEnd = true
                    }

                    // The reference is tracked for verse fragments and, only with ancillary
                    // information, for headings and cross references.
                    if (block.type == BibleParagraphType.VERSE
                        || includeAncillaryInformation
                        && (block.type == BibleParagraphType.CHAPTER_HEADING
                            || block.type == BibleParagraphType.SUBHEADING
                            || block.type == BibleParagraphType.CROSS_REFERENCES)) {
                        // Moving to another chapter than the one last taken, or to the first
                        // chapter of all.
                        if (fragment.chapterNumber != lastTakenChapterNumber) {
                            // Closes the previous chapter's open run, for example "16" becomes
                            // "16-36".
                            if (selectionStarted) {
                                if (lastTakenVerseNumber > firstSelectedVerseInChapter)
                                    selectedVersesReference += bibleModule.additionalSeparatorForBetterRightToLeftPresentation + "-" +
                                            bibleModule.additionalSeparatorForBetterRightToLeftPresentation +
                                            bibleModule.makeNumberString(lastTakenVerseNumber)
                            } else if (lastTakenChapterNumber == 0 && (!forIndividualWords || !notSelectedPartJustSkipped))
                                selectedVersesReference += (if (BibleCopyTextCleanup.isNotEmpty(selectedVersesReference)) bibleModule.referenceListCommaSeparator else "") +
                                        bibleModule.makeNumberString(fragment.verseNumber)
                            somePartOfVerseTaken = false
                            firstSelectedVerseInChapter = fragment.verseNumber
                            if (firstSelectedChapterNumber == 0)
                                firstSelectedChapterNumber = fragment.chapterNumber
                            // Flushes the finished chapter, for example "3:16-36", and starts the
                            // new chapter's list with the current verse. In word mode this happens
                            // only when the current word is selected.
                            if (lastTakenChapterNumber > 0 && (isIndividualWordSelected || !forIndividualWords)) {
                                selectedTextFullReference += (if (BibleCopyTextCleanup.isNotEmpty(selectedTextFullReference)) bibleModule.referenceListSemicolonSeparator else "") +
                                        bibleModule.makeNumberString(lastTakenChapterNumber) +
                                        bibleModule.chapterAndVerseSeparator + selectedVersesReference
                                selectedVersesReference = bibleModule.makeNumberString(fragment.verseNumber)
                            }
                            // Records only the first chapter taken, such as "3" followed by
                            // chapterAndVerseSeparator.
                            if (simplifyingReferenceAtTheBeginning
                                && lastTakenChapterNumber == 0)
                                selectedTextReferenceToAddBeforeText =
                                    bibleModule.makeNumberString(fragment.chapterNumber) +
                                            bibleModule.chapterAndVerseSeparator
                        } else {
                            // A new run within the same chapter appends its first verse with
                            // verseListSeparator. The endsWith check stops the same verse number
                            // from being listed twice when a run restarts inside one verse.
                            if (!selectionStarted) {
                                firstSelectedVerseInChapter = fragment.verseNumber
                                val verseReference = (if (BibleCopyTextCleanup.isNotEmpty(selectedVersesReference)) bibleModule.verseListSeparator else "") +
                                    bibleModule.makeNumberString(firstSelectedVerseInChapter)
                                if (!selectedVersesReference.endsWith(verseReference))
                                    selectedVersesReference += verseReference
                            }
                            // Another verse of the same chapter starts without any of its text
                            // taken.
                            if (lastTakenVerseNumber != fragment.verseNumber) {
                                somePartOfVerseTaken = false
                            }
                        }
                    }

                    // Trims characters up to and including the space, which covers whitespace and
                    // control characters.
                    val fragmentText = fragment.textWithHtmlTags.trim { it <= ' ' }

                    var isInSelected = false
                    if (block.type == BibleParagraphType.VERSE) {
                        // An unselected word in word mode appends nothing and only records the
                        // gap.
                        if (forIndividualWords && !isIndividualWordSelected) {
                            notSelectedPartJustSkipped = true
                        }
                        else {
                            //include heading separator before the verse text that follows a heading
                            if ((lastTakenBlockType == BibleParagraphType.CHAPTER_HEADING
                                        || lastTakenBlockType == BibleParagraphType.SUBHEADING)
                                && includeAncillaryInformation
                            )
                                selectedText += "\n" + headingSeparation
                            // The current verse already has text, so this fragment continues it.
                            if (somePartOfVerseTaken) {
                                // An ellipsis marks words skipped inside the verse, added only
                                // once thanks to the end check.
                                if ((notSelectedPartJustSkipped || !selectionStarted) && insertEllipsisForSkippedTextAndVerseNumbers && noEllipsisAtTheEnd(selectedText))
                                    selectedText += wordsSeparator + "…"
                                // Within one verse, a cross-reference activation fragment gets
                                // exactly one space, a word continuation is glued on, and anything
                                // else is preceded by wordsSeparator.
                                if (lastTakenChapterNumber == fragment.chapterNumber && lastTakenVerseNumber == fragment.verseNumber) {
                                    selectedText += if (fragment.activationDataType == SelectedVerseFragmentActivationType.CROSS_REFERENCE
                                        && !selectedText.endsWith(" ") && !fragmentText.startsWith(" "))
                                        " "
                                    else if (fragment.isWordContinuation)
                                        ""
                                    else
                                        wordsSeparator
                                }
                                else {
                                    // In verse-per-line mode, an ellipsis line marks whole skipped
                                    // verses: a jump of more than one verse, a skipped chapter, or
                                    // a next chapter that does not start right after the previous
                                    // chapter's last verse.
                                    if ((everyVerseFromNewLine && allowLeadingAndTrailingEllipsis)
                                        && (fragment.chapterNumber == lastTakenChapterNumber && fragment.verseNumber > lastTakenVerseNumber + 1
                                                || fragment.chapterNumber > lastTakenChapterNumber + 1
                                                || fragment.chapterNumber == lastTakenChapterNumber + 1 && (fragment.verseNumber > 1
                                                    || lastTakenVerseNumber < bibleModule.getMaxVerseNumberInCurrentVersification(block.bookNumber, lastTakenChapterNumber)))) {
                                        selectedText += "\n" + "…" + "\n"
                                    }
                                    // Earlier copyable fragments of this block were not taken, so
                                    // a leading ellipsis is written.
                                    if (hasFragmentsApplicableForCopyingBefore(block.fragments, fragmentIndex, includeAncillaryInformation)
                                        && noEllipsisAroundTheEnd(selectedText, wordsSeparator))
                                        selectedText += "…" + wordsSeparator
                                    else
                                        selectedText += if (allowLeadingAndTrailingEllipsis && everyVerseFromNewLine && !selectedText.endsWith("\n") && !fragmentText.startsWith("\n"))
                                            "\n"
                                        else if (fragment.isWordContinuation)
                                            ""
                                        else
                                            wordsSeparator
                                }
                                selectedText += fragmentText
                            } else {
                                // The first fragment of a verse; if earlier text exists it needs a
                                // separator and possibly ellipses.
                                if (someVerseTextAlreadyTaken) {
                                    if (notSelectedPartJustSkipped && allowLeadingAndTrailingEllipsis && insertEllipsisForSkippedTextAndVerseNumbers) {
                                        // Closes a partially taken previous verse with a trailing
                                        // ellipsis, but only when that verse was not taken to its
                                        // end and this block still has copyable fragments after
                                        // this one.
                                        if (!isLastTakenVerseTakenToTheEnd
                                            && !selectedText.endsWith(wordsSeparator)
                                            && hasFragmentsApplicableForCopyingAfter(block.fragments, fragmentIndex, includeAncillaryInformation)
                                            && noEllipsisWithWordsSeparatorAtTheEnd(selectedText, wordsSeparator))
                                            selectedText += wordsSeparator + "…"
                                        // Whole verses were skipped, for example last taken 3:16
                                        // and now 3:19, so an ellipsis goes on its own line or
                                        // between separators.
                                        if ((fragment.chapterNumber == lastTakenChapterNumber && fragment.verseNumber > lastTakenVerseNumber + 1
                                                    || fragment.chapterNumber > lastTakenChapterNumber + 1
                                                    || fragment.chapterNumber == lastTakenChapterNumber + 1 && (fragment.verseNumber > 1
                                                        || lastTakenVerseNumber < bibleModule.getMaxVerseNumberInCurrentVersification(block.bookNumber, lastTakenChapterNumber)))
                                            && noEllipsisOnSkippedVersesAtTheEnd(selectedText, wordsSeparator, everyVerseFromNewLine)
                                        )
                                            selectedText += if (everyVerseFromNewLine) "\n…" else wordsSeparator + "…" + wordsSeparator
                                        // The first copyable word of this verse is selected, so no
                                        // leading ellipsis is needed for it.
                                        if (forIndividualWords && isFirstWordApplicableForCopying)
                                            notSelectedPartJustSkipped = false
                                    }
                                    // Separates verses with a newline in verse-per-line mode,
                                    // otherwise with wordsSeparator unless the text already ends
                                    // at a boundary or the fragment continues a word.
                                    if (everyVerseFromNewLine && !selectedText.endsWith("\n"))
                                        selectedText += "\n"
                                    else if (!selectedText.endsWith(wordsSeparator) && !selectedText.endsWith("\n") && !fragment.isWordContinuation)
                                        selectedText += wordsSeparator
                                }

                                // After a chapter change (not for the first chapter), a full
                                // chapter-and-verse reference is written; otherwise a verse number
                                // prefix is written, as subscript or superscript according to the
                                // flag.
                                if (withVerseNumbers && insertEllipsisForSkippedTextAndVerseNumbers) {
                                    selectedText += if (fragment.chapterNumber != lastTakenChapterNumber && lastTakenChapterNumber != 0)
                                        bibleModule.makeChapterAndVerseReferenceString(fragment.chapterNumber, fragment.verseNumber) + " "
                                    else
                                        bibleModule.makeVerseNumberPrefix(fragment.verseNumber, verseNumbersSubscriptIfFalseSuperscriptIfTrue)
                                }
                                // In word mode, a selection that starts mid-verse gets an ellipsis
                                // before its first word.
                                if (forIndividualWords && notSelectedPartJustSkipped && allowLeadingAndTrailingEllipsis && insertEllipsisForSkippedTextAndVerseNumbers
                                    && noEllipsisWithWordsSeparatorAtTheEnd(selectedText, wordsSeparator))
                                    selectedText += "…" + wordsSeparator
                                selectedText += fragmentText
                            }
                            // Marks the verse as started and the gap as closed, so the next
                            // fragment is joined rather than ellipsized.
                            someVerseTextAlreadyTaken = true
                            somePartOfVerseTaken = true
                            isInSelected = true
                            notSelectedPartJustSkipped = false
                        }
                    }
                    else if (includeAncillaryInformation) {
                        // Headings are copied only with ancillary information; an ellipsis first
                        // marks any text skipped before them.
                        if (block.type == BibleParagraphType.CHAPTER_HEADING
                            || block.type == BibleParagraphType.SUBHEADING) {
                            if (notSelectedPartJustSkipped
                                && allowLeadingAndTrailingEllipsis
                                && insertEllipsisForSkippedTextAndVerseNumbers
                                && noEllipsisAroundTheEnd(selectedText, wordsSeparator)
                            )
                                selectedText += if (isLastTakenVerseTakenToTheEnd && everyVerseFromNewLine)
                                    ("\n" + "…")
                                else
                                    (wordsSeparator + "…")
                            notSelectedPartJustSkipped = false
                            // A change of block type gets a blank line. Headings of the same type
                            // from a different origin start a new line, and fragments of the same
                            // origin continue on the same line.
                            if (selectedText.isNotEmpty()) {
                                if (lastTakenBlockType != block.type)
                                    selectedText += "\n\n"
                                else if (lastTakenFragmentOrigin != fragment.origin)
                                    selectedText += "\n" + headingSeparation
                            }
                            // The abbreviation is bracketed by the module's right-to-left
                            // separators.
                            if (includeSubheadingAbbreviations && fragment.subheadingAbbreviation != null) {
                                selectedText += " [" +
                                        bibleModule.additionalSeparatorForBetterRightToLeftPresentation +
                                        fragment.subheadingAbbreviation +
                                        bibleModule.additionalSeparatorForBetterRightToLeftPresentation +
                                        "]: "
                            }
                            // No separator before leading punctuation, at the very start, or at
                            // the start of a line.
                            if (!BibleCopyTextCleanup.startsWithPunctuation(fragmentText) &&
                                BibleCopyTextCleanup.isNotEmpty(selectedText) && !selectedText.endsWith("\n")
                                && !fragmentText.startsWith("\n")) {
                                selectedText += wordsSeparator
                            }
                            selectedText += fragmentText
                            isInSelected = true
                            somePartOfVerseTaken = false
                        }
                        else if (block.type == BibleParagraphType.CROSS_REFERENCES) {
                            // Cross references are appended after two spaces on the same line.
                            selectedText += "  " + fragmentText
                            isInSelected = true
                            somePartOfVerseTaken = false
                        } else
                            somePartOfVerseTaken = false
                    }
                    else
                        somePartOfVerseTaken = false

                    // Only appended fragments open a run and move the last taken position; skipped
                    // ones leave it where it was.
                    if (isInSelected) {
                        selectionStarted = true
                        lastTakenBlockType = block.type
                        lastTakenFragmentOrigin = fragment.origin
                        lastTakenChapterNumber = fragment.chapterNumber
                        lastTakenVerseNumber = fragment.verseNumber
                    }
                } else {
                    // An unselected verse closes the run, for example first 14 and last 16 gives
                    // "14" plus rangeSeparator plus "16"; a single verse gets no range.
                    if (block.type == BibleParagraphType.VERSE && selectionStarted) {
                        if (lastTakenVerseNumber > firstSelectedVerseInChapter) {
                            selectedVersesReference += bibleModule.rangeSeparator +
                                    bibleModule.makeNumberString(lastTakenVerseNumber)
                        }
                        selectionStarted = false
                        notSelectedPartJustSkipped = true
                    }
                }
            }
        }

        // A word-mode selection that ends mid-verse gets a trailing ellipsis.
        if (notSelectedPartJustSkipped && forIndividualWords && !isLastTakenVerseTakenToTheEnd
            && allowLeadingAndTrailingEllipsis && insertEllipsisForSkippedTextAndVerseNumbers
            && noEllipsisAroundTheEnd(selectedText, wordsSeparator))
            selectedText += wordsSeparator + "…"

        // Flushes the last chapter, closing its run first if one is still open.
        if (selectionStarted) {
            if (lastTakenVerseNumber > firstSelectedVerseInChapter)
                selectedVersesReference += bibleModule.rangeSeparator +
                        bibleModule.makeNumberString(lastTakenVerseNumber)
            selectedTextFullReference += (if (BibleCopyTextCleanup.isNotEmpty(selectedTextFullReference))
                bibleModule.referenceListSemicolonSeparator else "") +
                    bibleModule.makeNumberString(lastTakenChapterNumber) +
                    bibleModule.chapterAndVerseSeparator + selectedVersesReference
        }
        else if (BibleCopyTextCleanup.isNotEmpty(selectedVersesReference)) {
            // The run was already closed; this falls back to the first selected chapter when
            // nothing was ever taken.
            selectedTextFullReference += (if (BibleCopyTextCleanup.isNotEmpty(selectedTextFullReference))
                bibleModule.referenceListSemicolonSeparator else "") +
            bibleModule.makeNumberString(if (lastTakenChapterNumber > 0) lastTakenChapterNumber else firstSelectedChapterNumber) +
            bibleModule.chapterAndVerseSeparator + selectedVersesReference
        }

        // The simplified prefix is only "chapter" plus separator; otherwise the full reference is
        // followed by a colon and a newline or a space.
        val chapterAndVersesReferenceToAddBeforeText = if (simplifyingReferenceAtTheBeginning)
            selectedTextReferenceToAddBeforeText
        else
            selectedTextFullReference + ":" + if (referenceOnSeparateLine) "\n" else " "

        // The book number comes from the first block, or is 0 when there are none. Spacing after
        // punctuation is cleaned first, then spacing before it.
        return bibleModule.makeVersesInfo (
            false,
            if (blocks.isEmpty()) 0 else blocks[0].bookNumber,
            selectedTextFullReference,
            chapterAndVersesReferenceToAddBeforeText,
            bibleModule.removeUnneededSpaceBeforePunctuationOptionallySurroundedWithTags(
                bibleModule.removeUnneededSpaceAfterPunctuationOptionallySurroundedWithTags(selectedText)),
            versesReferenceType,
            referenceWithModuleAbbreviation,
            referenceWithModuleAbbreviationAtTheBeginning,
            referenceWithModuleAbbreviationInParentheses,
            mainBibleModuleAbbreviation,
            referenceOnSeparateLine,
            encloseCitedTextIntoQuotes,
            enclosingQuotes)
    }

    /**
     * True if any fragment before fragmentIndex in the same block could be copied, meaning text of
     * this block is missing in front.
     */
    private fun hasFragmentsApplicableForCopyingBefore(fragments: List<SelectedVerseFragment>, fragmentIndex: Int, includeAncillaryInformation: Boolean) : Boolean {
        for (previousFragmentIndex in 0 until fragmentIndex) {
            if (isApplicableForCopying(fragments[previousFragmentIndex], includeAncillaryInformation))
                return true
        }
        return false
    }

    /**
     * True if any later fragment of the block could be copied.
     */
    private fun hasFragmentsApplicableForCopyingAfter(fragments: List<SelectedVerseFragment>, fragmentIndex: Int, includeAncillaryInformation: Boolean) : Boolean {
        for (nextFragmentIndex in (fragmentIndex + 1) until fragments.size) {
            if (isApplicableForCopying(fragments[nextFragmentIndex], includeAncillaryInformation))
                return true
        }
        return false
    }

    /**
     * These end checks stop a second ellipsis from being appended right after one that was already
     * written.
     */
    private fun noEllipsisWithWordsSeparatorAtTheEnd(text: String, wordsSeparator: String) = !text.endsWith("…" + wordsSeparator)

    private fun noEllipsisAtTheEnd(text: String) = !text.endsWith("…")

    private fun noEllipsisAroundTheEnd(text: String, wordsSeparator: String) =
        noEllipsisWithWordsSeparatorAtTheEnd(text, wordsSeparator) && noEllipsisAtTheEnd(text)

    /**
     * In verse-per-line mode, only an ellipsis that sits on its own line counts.
     */
    private fun noEllipsisOnSkippedVersesAtTheEnd(text: String, wordsSeparator: String, everyVerseFromNewLine: Boolean) =
        if (everyVerseFromNewLine)
            !text.endsWith("\n" + "…") else noEllipsisAroundTheEnd(text, wordsSeparator)

    /**
     * Ancillary fragments count only when ancillary information is included.
     */
    private fun isApplicableForCopying(interactiveFragment: SelectedVerseFragment, includeAncillaryInformation: Boolean) =
        (interactiveFragment.isApplicableForCopying
                && (!interactiveFragment.isAncillaryInformation || includeAncillaryInformation))

    /**
     * Tells whether a verse directly continues the previous taken position. For a chapter of 36
     * verses, 3:36 to 4:1 is adjacent, but 3:35 to 4:1 is not.
     */
    private fun isAdjacentSelectedPosition(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        previousChapterNumber: Int,
        previousVerseNumber: Int,
        bibleModule: BibleModuleCopyingContext
    ): Boolean {
        // With nothing taken yet, every position counts as adjacent, so the first selected
        // fragment never closes a run.
        if (previousChapterNumber <= 0) {
            return true
        }
        if (chapterNumber == previousChapterNumber) {
            return verseNumber == previousVerseNumber + 1
        }
        if (chapterNumber == previousChapterNumber + 1 && verseNumber == 1) {
            return previousVerseNumber == bibleModule.getMaxVerseNumberInCurrentVersification(bookNumber, previousChapterNumber)
        }
        return false
    }
}
