/*
 * Sealed set of UI commands for topic lookup: persist profile preferences, or open a topic within
 * a module.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface DictionaryTopicLookupUiCommand {
    data class PersistPreferences(val content: ProfilePrefs) : DictionaryTopicLookupUiCommand
    data class OpenTopic(val moduleAbbreviation: String, val topic: String) : DictionaryTopicLookupUiCommand
}
