package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * Сравнение подсвеченного слова с конкретным слотом снимка. Если известна точная позиция,
 * сверяется она; для частей слова при несовпадении позиции допускается сравнение по
 * [BibleWordKey] и, если задан, по kind.
 */
internal fun isWordActivationHighlighted(
    lineIndex: Int,
    wordIndex: Int,
    word: BibleScrollWord,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation?,
): Boolean {
    // A known location alone decides for whole words, so a mismatch returns false even when the
    // key matches.
    if (highlightedScrollWordLocation != null) {
        val isHitInstance = highlightedScrollWordLocation.lineIndex == lineIndex &&
            highlightedScrollWordLocation.wordIndex == wordIndex
        if (isHitInstance || !word.isWordPart) return isHitInstance
    }
    // Reached when the location is unknown, or for a word part at another slot, e.g. highlight (2,
    // 5) and part at (3, 0).
    if (highlightedWordKey != word.key) return false
    if (highlightedWordKind == null) return true
    return word.kind == highlightedWordKind
}
