/*
 * Stores one topic and its module abbreviation; both default to empty strings.
 */
package ua.fenvovan.mp.domain.profile.dictionary

data class LegacyTopicHistoryItem(
    val topic: String = "",
    val moduleAbbreviation: String = "",
)
