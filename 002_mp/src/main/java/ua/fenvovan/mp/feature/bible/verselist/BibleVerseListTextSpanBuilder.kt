package ua.fenvovan.mp.feature.bible.verselist

import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.sharing.BibleContentSelectedVersesBlockConverter
import ua.fenvovan.mp.domain.bible.sharing.BibleParagraphType
import ua.fenvovan.mp.domain.bible.sharing.BibleVerseSelectionStateChecker
import ua.fenvovan.mp.domain.bible.sharing.SelectedVersesCurrentNumbering
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

object BibleVerseListTextSpanBuilder {
    fun build(
        bookNumber: Int,
        chapterContents: List<BibleChapterContent>,
        verseSelection: BibleVerseSelection,
        selectingIndividualWords: Boolean,
        withVerseNumbers: Boolean,
        toCurrentChapterVerse: ((Int, Int, Int) -> BibleChapterVerse)? = null,
        maxVerseNumberInChapter: ((Int) -> Int)? = null
    ): List<BibleVerseListTextSpan> {
        // With nothing selected, or no chapters, the result is an empty list rather than a list
        // holding only separators.
        if (!verseSelection.hasSelection() || chapterContents.isEmpty()) return emptyList()

        // Blocks come in the native numbering; when a mapping is given, both the blocks
        // and the selection are remapped to the current numbering before they are compared.
        val nativeBlocks = BibleContentSelectedVersesBlockConverter.blocksFromChapterContents(bookNumber, chapterContents)
        if (nativeBlocks.isEmpty()) {
            return emptyList()
        }
        val selectedBlocks = toCurrentChapterVerse?.let { SelectedVersesCurrentNumbering.remapBlocks(nativeBlocks, it) } ?: nativeBlocks
        val selectionForGather = toCurrentChapterVerse?.let { SelectedVersesCurrentNumbering.remapSelection(bookNumber, verseSelection, it) } ?: verseSelection
        // An explicit lookup wins. Otherwise the chapter length is derived from the remapped
        // blocks, so it agrees with the numbering used for comparison.
        val maxVerseNumberInChapterLookup: (Int) -> Int = maxVerseNumberInChapter
            ?: { chapterNumber -> SelectedVersesCurrentNumbering.maxVerseNumberInChapter(selectedBlocks, bookNumber, chapterNumber) }

        return buildList {
            val stateChecker = BibleVerseSelectionStateChecker(
                selection = selectionForGather,
                selectingIndividualWords = selectingIndividualWords
            )
            // Zero means no verse has been emitted yet. isAdjacentVerse treats it as adjacent, and
            // the first label never gets a chapter prefix.
            var lastChapterNumber = 0
            var lastVerseNumber = 0

            for (block in selectedBlocks) {
                if (block.type != BibleParagraphType.VERSE) continue
                for (fragment in block.fragments) {
                    if (!fragment.isApplicableForCopying) continue

                    val verseRef = BibleChapterVerse(fragment.chapterNumber, fragment.verseNumber)
                    // In word mode a fragment passes if its own word is picked or its whole verse
                    // is selected.
                    val selected = when {
                        selectingIndividualWords ->
                            stateChecker.isWordIndividuallySelected(
                                fragment.chapterNumber,
                                fragment.verseNumber,
                                fragment.wordNumber
                            ) || stateChecker.isVerseSelected(verseRef)
                        else -> stateChecker.isVerseSelected(verseRef)
                    }
                    if (!selected) continue

                    // Fragments of one verse share chapter and verse, so only the first fragment
                    // of each verse adds separators and a number.
                    val isNewVerse = fragment.chapterNumber != lastChapterNumber || fragment.verseNumber != lastVerseNumber
                    if (isNewVerse) {
                        if (isNotEmpty()) {
                            // This skips a second newline when the previous fragment already ended
                            // a line.
                            if (!last().text.endsWith("\n")) add(BibleVerseListTextSpan("\n"))
                            // When the next verse doesn't directly follow the previous one,
                            // insert an ellipsis + newline so the gap reads as omitted text
                            // instead of merging into running prose.
                            if (!isAdjacentVerse(lastChapterNumber, lastVerseNumber, fragment.chapterNumber, fragment.verseNumber, maxVerseNumberInChapterLookup)) {
                                add(BibleVerseListTextSpan("…"))
                                add(BibleVerseListTextSpan("\n"))
                            }
                        }
                        if (withVerseNumbers) {
                            // A chapter change gets a full reference. After 3:36, verse 4:1 is
                            // labelled "4:1", while 3:37 would be just "37".
                            val positionText = if (lastChapterNumber != 0 && fragment.chapterNumber != lastChapterNumber) {
                                "${fragment.chapterNumber}:${fragment.verseNumber}"
                            } else {
                                fragment.verseNumber.toString()
                            }
                            add(BibleVerseListTextSpan(text = positionText, isVerseNumber = true))
                            add(BibleVerseListTextSpan(" "))
                        }
                        lastChapterNumber = fragment.chapterNumber
                        lastVerseNumber = fragment.verseNumber
                    } else if (
                        isNotEmpty()
                        && !last().text.endsWith(" ")
                        && !last().text.endsWith("\n")
                        && fragment.text.isNotEmpty()
                        && !fragment.text.first().isPunctuationLike()
                    ) {
                        // This joins fragments of one verse with a single space. "word" followed
                        // by "," stays "word,", and no space follows an existing space or newline.
                        add(BibleVerseListTextSpan(" "))
                    }

                    // An empty fragment still starts its verse and number but adds no text span.
                    if (fragment.text.isNotEmpty()) {
                        add(BibleVerseListTextSpan(text = fragment.text, isExplanation = fragment.isExplanation))
                    }
                }
            }
        }
    }

    // True when the next verse is the immediate successor of the previous one:
    // +1 in the same chapter, or verse 1 of the next chapter when the previous
    // verse was the last verse of its chapter. Anything else is a range break
    // that warrants a "…" separator.
    // The lookup is only consulted on a chapter rollover to verse 1.
    private fun isAdjacentVerse(
        previousChapterNumber: Int,
        previousVerseNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        maxVerseNumberInChapterLookup: (Int) -> Int
    ): Boolean {
        if (previousChapterNumber <= 0) return true
        if (chapterNumber == previousChapterNumber) return verseNumber == previousVerseNumber + 1
        if (chapterNumber == previousChapterNumber + 1 && verseNumber == 1) {
            // A rollover counts as adjacent only at the chapter's last verse. After 3:36, 4:1
            // follows directly only if the lookup gives 36 for chapter 3.
            return previousVerseNumber == maxVerseNumberInChapterLookup(previousChapterNumber)
        }
        return false
    }

    // A fragment that opens with one of these characters shouldn't get a
    // synthetic leading space: punctuation, closing brackets and quotes
    // attach to the preceding text.
    private fun Char.isPunctuationLike(): Boolean =
        this == ',' || this == '.' || this == ';' || this == ':' ||
        this == '!' || this == '?' ||
        this == ')' || this == ']' || this == '}' ||
        this == '"' || this == '\''
}
