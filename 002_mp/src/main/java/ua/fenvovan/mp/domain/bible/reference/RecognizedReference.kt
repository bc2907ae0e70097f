/*
 * Marks a span of text, from an inclusive start to an exclusive end index, that was recognized as
 * a Bible reference or an external link.
 */
package ua.fenvovan.mp.domain.bible.reference

import ua.fenvovan.mp.domain.bible.BibleReference

data class RecognizedReference(
    val startCharacterIndexInclusive: Int,
    val endCharacterIndexExclusive: Int,
    val bibleReferenceStart: BibleReference?,
    val bibleReferenceEnd: BibleReference?,
    val moduleAbbreviation: String? = null,
    val externalUrl: String? = null,
) {
    /**
     * A reference counts as external whenever it has no start reference, whether or not
     * externalUrl is set.
     */
    val external: Boolean
        get() = bibleReferenceStart == null
}
