package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

/**
 * One dictionary topic found by a lookup, together with the [windowKind] it should be shown in.
 */
data class DictionaryLookupTopicResult(
    val topic: String,
    val moduleAbbreviation: String,
    val windowKind: DictionaryWindowKind,
)
