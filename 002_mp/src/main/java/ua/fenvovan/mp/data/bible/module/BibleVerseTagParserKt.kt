/*
 * Helpers for verse tag parsing: a fixed set of word kinds and a list removal that takes only the
 * last match.
 */
@file:JvmName("BibleVerseTagParserKt")

package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind

internal val SPACE_TOKENIZED_KINDS = setOf(
    BibleContentWordKind.STRONG_NUMBER,
    BibleContentWordKind.MORPHOLOGY,
    BibleContentWordKind.FOOTNOTE_MARKER,
)

internal fun <T> MutableList<T>.removeLastMatching(value: T) {
    // Scans from the end and removes only the last equal element, so [a, b, a] becomes [a, b].
    // With no match, the list is left unchanged.
    for (index in lastIndex downTo 0) {
        if (this[index] == value) {
            removeAt(index)
            return
        }
    }
}
