/*
 * Commands the dictionary search screen emits: save the given profile preferences, or open a
 * module topic with a find query.
 */
package ua.fenvovan.mp.feature.dictionary.search

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface DictionarySearchUiCommand {
    data class PersistPreferences(val content: ProfilePrefs) : DictionarySearchUiCommand
    data class OpenTopic(
        val moduleAbbreviation: String,
        val topic: String,
        val findQuery: String,
    ) : DictionarySearchUiCommand
}
