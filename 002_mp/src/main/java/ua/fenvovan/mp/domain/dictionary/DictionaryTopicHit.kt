/*
 * Holds a module abbreviation and topic with a DictionaryWindowKind value.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryTopicHit(
    val moduleAbbreviation: String,
    val topic: String,
    val windowKind: DictionaryWindowKind,
)
