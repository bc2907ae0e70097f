/*
 * Pairs a list of book abbreviations with the cache key they are stored under.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation

data class BibleReferenceBookAbbreviationsSourceData(
    val abbreviations: List<BibleReferenceBookAbbreviation>,
    val cacheKey: String,
)
