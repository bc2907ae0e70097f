/*
 * Pairs a topic with the abbreviation of one module containing it.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryTopicCandidateHit(
    val topic: String,
    val moduleAbbreviation: String,
)
