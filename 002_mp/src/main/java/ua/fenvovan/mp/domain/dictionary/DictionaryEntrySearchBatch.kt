/*
 * Carries a list of search hits plus the next row offset and an exhausted flag.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryEntrySearchBatch(
    val hits: List<DictionaryEntrySearchHit>,
    val nextRowOffset: Int,
    val exhausted: Boolean,
)
