/*
 * Holds one parsed verse word with its kind, activation types, word number, optional marker
 * content, and whether a space follows it (true by default).
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind

data class ParsedVerseWord(
    val text: String,
    val kind: BibleContentWordKind,
    val activationKinds: Set<BibleContentWordActivationType>,
    val wordNumber: Int,
    val markerContent: String? = null,
    val endsWithSpace: Boolean = true,
)
