/*
 * Holds an immutable selection of Bible verses, where each selected verse maps to the word numbers
 * chosen in it, and an empty word set stands for the whole verse. Every change returns a new
 * instance through copy, so callers must keep the returned value. Most lookups match entries by
 * chapter and verse number rather than by map key. The range operations take a maxVerseInChapter
 * callback giving a chapter's last verse number, which lets them step across chapter boundaries.
 * The two normalize methods convert the selection between the individual-word mode and the
 * whole-verse mode.
 */
package ua.fenvovan.mp.domain.bible.selection

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

// An empty word set means the whole verse is selected.
data class BibleVerseSelection(
    val versesAndWords: Map<BibleChapterVerse, Set<Int>> = emptyMap(),
) {
    /**
     * True even when the only entries are whole verses, because each of them is still a key with
     * an empty set.
     */
    fun hasSelection(): Boolean =
        versesAndWords.isNotEmpty()

    /**
     * Counts whole-verse and word-level entries alike.
     */
    fun selectedVerseCount(): Int =
        versesAndWords.size

    /**
     * Uses BibleChapterVerse's own ordering and keeps keys whose verseNumber is null.
     */
    fun selectedVerses(): List<BibleChapterVerse> =
        versesAndWords.keys.sorted()

    /**
     * Returns null when no key has a verse number. Otherwise start and end begin at the first
     * sorted entry and become the minimum and maximum under ChapterVerseValue's comparison.
     */
    fun selectedExtent(): Pair<BibleChapterVerse, BibleChapterVerse>? {
        val selectedVerses = selectedVerses()
            .filter { it.verseNumber != null }
        if (selectedVerses.isEmpty()) return null
        val first = selectedVerses.first()
        var start = first
        var end = first
        for (verse in selectedVerses) {
            val verseNumber = verse.verseNumber ?: continue
            val startNumber = start.verseNumber ?: continue
            val endNumber = end.verseNumber ?: continue
            if (ChapterVerseValue.of(verse.chapterNumber, verseNumber) <
                ChapterVerseValue.of(start.chapterNumber, startNumber)
            ) {
                start = verse
            }
            if (ChapterVerseValue.of(verse.chapterNumber, verseNumber) >
                ChapterVerseValue.of(end.chapterNumber, endNumber)
            ) {
                end = verse
            }
        }
        return start to end
    }

    /**
     * Keeps only the entries with an empty word set; verses with individual words selected are
     * left out.
     */
    fun fullySelectedVerses(): List<BibleChapterVerse> =
        versesAndWords
            .filterValues { it.isEmpty() }
            .keys
            .sorted()

    /**
     * A verse that has only some of its words selected also counts as selected.
     */
    fun isVerseSelected(verse: BibleChapterVerse): Boolean =
        selectedWordsInVerse(verse) != null

    /**
     * False both when the verse is absent and when it has individual words selected.
     */
    fun isVerseFullySelected(verse: BibleChapterVerse): Boolean =
        selectedWordsInVerse(verse)?.isEmpty() == true

    fun isVerseFullySelected(chapterNumber: Int, verseNumber: Int): Boolean =
        isVerseFullySelected(
            BibleChapterVerse(
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
            )
        )

    /**
     * A linear scan over the entries, so a match depends only on the chapter and verse numbers.
     * The result is null when the verse is absent and an empty set when the whole verse is
     * selected.
     */
    fun selectedWordsInVerse(verse: BibleChapterVerse): Set<Int>? =
        versesAndWords.entries.firstOrNull {
            it.key.chapterNumber == verse.chapterNumber && it.key.verseNumber == verse.verseNumber
        }?.value

    /**
     * A verse that has individual words selected is promoted to a whole verse: its word set is
     * replaced by the empty set.
     */
    fun selectVerse(verse: BibleChapterVerse): BibleVerseSelection {
        if (isVerseFullySelected(verse)) return this
        return copy(
            versesAndWords = versesAndWords + (verse to emptySet())
        )
    }

    /**
     * Removes the stored key found by number match, so the key that is removed is the one actually
     * held in the map.
     */
    fun unselectVerse(verse: BibleChapterVerse): BibleVerseSelection {
        val existingEntry = versesAndWords.entries.firstOrNull {
            it.key.chapterNumber == verse.chapterNumber && it.key.verseNumber == verse.verseNumber
        } ?: return this
        return copy(versesAndWords = versesAndWords - existingEntry.key)
    }

    /**
     * A partially selected verse counts as selected, so toggling it removes the verse rather than
     * promoting it to a whole verse.
     */
    fun toggleVerse(verse: BibleChapterVerse): BibleVerseSelection =
        if (isVerseSelected(verse)) {
            unselectVerse(verse)
        } else {
            selectVerse(verse)
        }

    /**
     * Returns the selection unchanged when the target has no verse number or is already selected
     * by equality. When nothing with a verse number is selected, only the target is added.
     */
    fun selectRangeUpTo(
        target: BibleChapterVerse,
        maxVerseInChapter: (Int) -> Int,
    ): BibleVerseSelection {
        val targetVerse = target.verseNumber ?: return this
        val targetVerseRef = target.copy(verseNumber = targetVerse)
        val selectedVerses = selectedVerses().filter { it.verseNumber != null }
        if (selectedVerses.isEmpty()) {
            return selectVerse(targetVerseRef)
        }
        if (selectedVerses.any { it == targetVerseRef }) {
            return this
        }

        // Extend from the nearest selected verse before the target, otherwise back from the nearest one after it.
        val lastSelectedBefore = selectedVerses
            .lastOrNull { it < targetVerseRef }
        if (lastSelectedBefore != null) {
            // Example: with 1:3 and 1:10 selected and the target 1:7, this starts at 1:4, selects
            // 1:4 through 1:7 and leaves 1:10 as it is. If the chapter length is zero or less,
            // only the target is selected.
            val rangeStart = nextVerse(lastSelectedBefore, maxVerseInChapter)
                ?: return selectVerse(targetVerseRef)
            return selectInclusiveVerseRange(rangeStart, targetVerseRef, maxVerseInChapter)
        }

        val firstSelectedAfter = selectedVerses
            .firstOrNull { it > targetVerseRef }
            ?: return selectVerse(targetVerseRef)
        // Example: with only 2:5 selected and the target 2:2, the range ends at 2:4, so 2:2
        // through 2:4 become selected.
        val rangeEnd = previousVerse(firstSelectedAfter, maxVerseInChapter)
            ?: return selectVerse(targetVerseRef)
        return selectInclusiveVerseRange(targetVerseRef, rangeEnd, maxVerseInChapter)
    }

    /**
     * Removes the contiguous run of selected verses that contains the given verse, walking outward
     * in sorted order while neighbours are adjacent. Example: with 1:2, 1:3, 1:4 and 1:7 selected,
     * passing 1:3 removes 1:2 through 1:4 and keeps 1:7. If the verse is not selected, the
     * selection is returned unchanged.
     */
    fun unselectAdjacentVerses(
        verse: BibleChapterVerse,
        maxVerseInChapter: (Int) -> Int,
    ): BibleVerseSelection {
        val orderedSelection = selectedVerses()
        val clickedIndex = orderedSelection.indexOfFirst {
            it.chapterNumber == verse.chapterNumber && it.verseNumber == verse.verseNumber
        }
        if (clickedIndex < 0) return this

        var rangeStart = clickedIndex
        var rangeEnd = clickedIndex

        var currentVerse = orderedSelection[clickedIndex]
        for (index in clickedIndex - 1 downTo 0) {
            val candidate = orderedSelection[index]
            if (areAdjacentSelectedVerses(candidate, currentVerse, maxVerseInChapter)) {
                rangeStart = index
                currentVerse = candidate
            } else {
                break
            }
        }

        // Reset, because the backward walk moved currentVerse away from the clicked verse.
        currentVerse = orderedSelection[clickedIndex]
        for (index in clickedIndex + 1 until orderedSelection.size) {
            val candidate = orderedSelection[index]
            if (areAdjacentSelectedVerses(currentVerse, candidate, maxVerseInChapter)) {
                rangeEnd = index
                currentVerse = candidate
            } else {
                break
            }
        }

        var result = this
        for (index in rangeStart..rangeEnd) {
            result = result.unselectVerse(orderedSelection[index])
        }
        return result
    }

    /**
     * Word numbers of zero or less are never selected. A whole-verse entry has an empty set, so
     * this returns false for every word in it.
     */
    fun isWordSelected(wordKey: BibleWordKey): Boolean {
        if (wordKey.wordNumber <= 0) return false
        val verse = BibleChapterVerse(
            chapterNumber = wordKey.chapterNumber,
            verseNumber = wordKey.verseNumber,
        )
        return selectedWordsInVerse(verse)?.contains(wordKey.wordNumber) == true
    }

    fun selectWord(wordKey: BibleWordKey): BibleVerseSelection {
        if (wordKey.wordNumber <= 0) return this
        val verse = BibleChapterVerse(
            chapterNumber = wordKey.chapterNumber,
            verseNumber = wordKey.verseNumber,
        )
        val existingEntry = versesAndWords.entries.firstOrNull {
            it.key.chapterNumber == verse.chapterNumber && it.key.verseNumber == verse.verseNumber
        }
        // A whole-verse selection is replaced by the single selected word.
        val nextWords = when {
            existingEntry == null -> setOf(wordKey.wordNumber)
            existingEntry.value.isEmpty() -> setOf(wordKey.wordNumber)
            else -> existingEntry.value + wordKey.wordNumber
        }
        // Drops any entry with the same chapter and verse before adding the new set, so a verse
        // never has two entries. Example: after selecting word 4 in a fully selected 3:16 the
        // entry is {4}; then selecting word 7 gives {4, 7}.
        return copy(
            versesAndWords = versesAndWords
                .filterKeys { it.chapterNumber != verse.chapterNumber || it.verseNumber != verse.verseNumber } +
                (verse to nextWords)
        )
    }

    fun unselectWord(wordKey: BibleWordKey): BibleVerseSelection {
        if (wordKey.wordNumber <= 0) return this
        val verse = BibleChapterVerse(
            chapterNumber = wordKey.chapterNumber,
            verseNumber = wordKey.verseNumber,
        )
        val existingEntry = versesAndWords.entries.firstOrNull {
            it.key.chapterNumber == verse.chapterNumber && it.key.verseNumber == verse.verseNumber
        } ?: return this
        // Removing a word from a whole-verse entry also yields an empty set, so unselecting any
        // word of a fully selected verse drops the whole verse.
        val nextWords = existingEntry.value - wordKey.wordNumber
        val nextVersesAndWords = versesAndWords - existingEntry.key
        // An empty set here would mean the whole verse, so the verse is removed instead of being
        // stored with no words.
        return if (nextWords.isEmpty()) {
            copy(
                versesAndWords = nextVersesAndWords
            )
        } else {
            copy(
                versesAndWords = nextVersesAndWords + (existingEntry.key to nextWords)
            )
        }
    }

    /**
     * On a fully selected verse no word counts as selected, so a toggle replaces the whole verse
     * with that single word.
     */
    fun toggleWord(wordKey: BibleWordKey): BibleVerseSelection =
        if (isWordSelected(wordKey)) {
            unselectWord(wordKey)
        } else {
            selectWord(wordKey)
        }

    /**
     * Each step works on the previous result. Example: applied to a fully selected verse, the
     * first word replaces the whole-verse entry and the later words are added to it. Repeated keys
     * have no further effect.
     */
    fun selectWords(wordKeys: Iterable<BibleWordKey>): BibleVerseSelection =
        wordKeys.fold(this) { selection, wordKey ->
            selection.selectWord(wordKey)
        }

    fun selectVerses(verses: Iterable<BibleChapterVerse>): BibleVerseSelection =
        verses.fold(this) { selection, verse ->
            selection.selectVerse(verse)
        }

    fun unselectWords(wordKeys: Iterable<BibleWordKey>): BibleVerseSelection =
        wordKeys.fold(this) { selection, wordKey ->
            selection.unselectWord(wordKey)
        }

    fun unselectVerses(verses: Iterable<BibleChapterVerse>): BibleVerseSelection =
        verses.fold(this) { selection, verse ->
            selection.unselectVerse(verse)
        }

    /**
     * Whole-verse entries add nothing. Example: {1:1 → {}, 1:2 → {3, 5}} gives 2.
     */
    fun selectedWordCount(): Int =
        versesAndWords.values.sumOf { it.size }

    /**
     * Drops the whole-verse entries. Only when nothing is left does it seed the selection with
     * anchorWord, and a non-positive word number there leaves it empty.
     */
    fun normalizeForIndividualWordMode(anchorWord: BibleWordKey?): BibleVerseSelection {
        val nonEmptyWordSelection = copy(
            versesAndWords = versesAndWords.filterValues { it.isNotEmpty() }
        )
        if (nonEmptyWordSelection.hasSelection()) return nonEmptyWordSelection
        if (anchorWord != null) {
            return nonEmptyWordSelection.selectWord(anchorWord)
        }
        return nonEmptyWordSelection
    }

    fun normalizeForWholeVerseMode(): BibleVerseSelection {
        if (!hasSelection()) return this
        // Keeps every selected verse but clears its word set, so each one becomes a whole-verse
        // selection.
        return copy(
            versesAndWords = versesAndWords.keys.associateWith { emptySet() }
        )
    }

    /**
     * Returns the shared empty instance, which never changes because every operation returns a new
     * copy.
     */
    fun clear(): BibleVerseSelection =
        EMPTY

    /**
     * Returns the selection unchanged if either end has no verse number or the start comes after
     * the end. Example: from 1:20 to 3:2, where chapter 1 has 22 verses and chapter 2 has 10, it
     * selects 1:20–1:22, 2:1–2:10 and 3:1–3:2.
     */
    private fun selectInclusiveVerseRange(
        start: BibleChapterVerse,
        end: BibleChapterVerse,
        maxVerseInChapter: (Int) -> Int,
    ): BibleVerseSelection {
        val startVerse = start.verseNumber ?: return this
        val endVerse = end.verseNumber ?: return this
        if (
            start.chapterNumber > end.chapterNumber ||
            (start.chapterNumber == end.chapterNumber && startVerse > endVerse)
        ) return this

        var result = this
        for (chapter in start.chapterNumber..end.chapterNumber) {
            val firstVerse = if (chapter == start.chapterNumber) startVerse else 1
            val lastVerse = if (chapter == end.chapterNumber) {
                endVerse
            } else {
                // If the callback reports fewer verses than firstVerse, for example 0 for chapter
                // 2, the value is raised to firstVerse, so at least 2:1 is still selected.
                maxVerseInChapter(chapter).coerceAtLeast(firstVerse)
            }
            for (verse in firstVerse..lastVerse) {
                result = result.selectVerse(
                    BibleChapterVerse(
                        chapterNumber = chapter,
                        verseNumber = verse,
                    )
                )
            }
        }
        return result
    }

    /**
     * Example: if chapter 1 has 22 verses, 1:22 gives 2:1. The next chapter is not checked for
     * existence, and the result is null when the chapter length is zero or less.
     */
    private fun nextVerse(
        verse: BibleChapterVerse,
        maxVerseInChapter: (Int) -> Int,
    ): BibleChapterVerse? {
        val verseNumber = verse.verseNumber ?: return null
        val lastVerseInChapter = maxVerseInChapter(verse.chapterNumber)
        return if (verseNumber < lastVerseInChapter) {
            BibleChapterVerse(chapterNumber = verse.chapterNumber, verseNumber = verseNumber + 1)
        } else if (lastVerseInChapter > 0) {
            BibleChapterVerse(chapterNumber = verse.chapterNumber + 1, verseNumber = 1)
        } else {
            null
        }
    }

    /**
     * 2:1 gives the last verse of chapter 1. The result is null for any verse 1 of chapter 1, or
     * when the previous chapter's length is zero or less.
     */
    private fun previousVerse(
        verse: BibleChapterVerse,
        maxVerseInChapter: (Int) -> Int,
    ): BibleChapterVerse? {
        val verseNumber = verse.verseNumber ?: return null
        return if (verseNumber > 1) {
            BibleChapterVerse(chapterNumber = verse.chapterNumber, verseNumber = verseNumber - 1)
        } else if (verse.chapterNumber > 1) {
            val previousChapter = verse.chapterNumber - 1
            val lastVerseInPreviousChapter = maxVerseInChapter(previousChapter)
            if (lastVerseInPreviousChapter > 0) {
                BibleChapterVerse(chapterNumber = previousChapter, verseNumber = lastVerseInPreviousChapter)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Used by unselectAdjacentVerses to decide how far a run extends. Within a chapter, verse
     * numbers must differ by exactly one.
     */
    private fun areAdjacentSelectedVerses(
        before: BibleChapterVerse,
        after: BibleChapterVerse,
        maxVerseInChapter: (Int) -> Int,
    ): Boolean {
        val beforeVerse = before.verseNumber ?: return false
        val afterVerse = after.verseNumber ?: return false
        if (before.chapterNumber == after.chapterNumber) {
            return afterVerse == beforeVerse + 1
        }
        // Across a chapter boundary: last verse of one chapter followed by the first verse of the next.
        return after.chapterNumber == before.chapterNumber + 1 &&
            afterVerse == 1 &&
            beforeVerse == maxVerseInChapter(before.chapterNumber)
    }

    companion object {
        /**
         * Has no entries; clear returns this instance.
         */
        val EMPTY = BibleVerseSelection()
    }
}
