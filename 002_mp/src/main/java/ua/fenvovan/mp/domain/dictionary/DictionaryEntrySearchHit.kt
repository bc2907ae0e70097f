/*
 * Holds a single search result as a topic paired with its definition text.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryEntrySearchHit(
    val topic: String,
    val definition: String,
)
