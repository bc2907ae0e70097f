package ua.fenvovan.mp.feature.dictionary.search

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

/**
 * A single search hit from one dictionary module.
 *
 * @param fullPlainText the topic's full plain text.
 */
data class DictionarySearchHit(
    val moduleAbbreviation: String,
    val moduleDescription: String,
    val topic: String,
    val snippet: String,
    val fullPlainText: String,
    val windowKind: DictionaryWindowKind,
)
