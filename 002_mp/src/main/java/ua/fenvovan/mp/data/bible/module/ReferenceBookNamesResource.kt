/*
 * Wraps a caller-supplied abbreviation list as source data whose cache key is derived from its
 * contents, so lists with the same entries in any order get the same key.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation

fun explicitBibleReferenceBookAbbreviationsSourceData(
    abbreviations: List<BibleReferenceBookAbbreviation>,
): BibleReferenceBookAbbreviationsSourceData {
    return BibleReferenceBookAbbreviationsSourceData(
        abbreviations = abbreviations,
        cacheKey = "explicit:${referenceBookAbbreviationsCacheKey(abbreviations)}",
    )
}

private fun referenceBookAbbreviationsCacheKey(
    abbreviations: List<BibleReferenceBookAbbreviation>,
): String {
    // Sorting by language, book number, then abbreviation makes the key independent of input
    // order; duplicate entries are kept and do change the key.
    return abbreviations.sortedWith(
        compareBy<BibleReferenceBookAbbreviation> { it.language }
            .thenBy { it.bookNumber }
            .thenBy { it.abbreviation },
    ).joinToString(separator = "\n") { abbreviation ->
        "${abbreviation.language}\t${abbreviation.bookNumber}\t${abbreviation.abbreviation}"
    }.let { payload -> stableReferenceDataHash(payload.encodeToByteArray()) }
}

private fun stableReferenceDataHash(bytes: ByteArray): String {
    // Each step multiplies by 31 and adds the unsigned byte value; Long overflow wraps silently,
    // and the byte count is prefixed to the result.
    val hash = bytes.fold(1125899906842597L) { current, byte ->
        31 * current + (byte.toLong() and 0xff)
    }
    return "${bytes.size}:$hash"
}
