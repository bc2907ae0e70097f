/*
 * Bundles the per-verse inputs the tag parser needs: module abbreviation, native reference, verse
 * number text, text direction and an optional Strong's prefix. Paragraph and spacing flags default
 * to false and true.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

data class BibleVerseParsingContext(
    val moduleAbbreviation: String,
    val reference: BibleReferenceNative,
    val verseNumberText: String,
    val direction: TextDirection,
    val strongNumbersPrefix: String?,
    val startsParagraph: Boolean = false,
    val spaceSeparated: Boolean = true,
)
