/*
 * Holds the dictionary topic-lookup search state kept in the profile. from() takes the stored
 * topic-lookup block but overrides showingModuleDescriptions with the Bible comparison flag, so
 * both places read one shared setting.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class DictionaryTopicLookupPreferences(
    val lastSearchText: String,
    val searchHistory: List<String>,
    val moduleSelectionMode: ModuleSelectionForSearchMode,
    val moduleAbbreviation: String?,
    val excludedAbbreviations: List<String>,
    val moduleSetName: String?,
    val copyingOnClick: Boolean?,
    val fromBeginning: Boolean,
    val showingModuleDescriptions: Boolean,
) {
    companion object {
        fun from(content: ProfilePrefs): DictionaryTopicLookupPreferences {
            // Whatever showingModuleDescriptions the stored topicLookup carries is discarded here,
            // and the value under bible.comparison wins.
            return content.dictionary.topicLookup.copy(
                showingModuleDescriptions = content.bible.comparison.showingModuleDescriptions,
            )
        }

        /**
         * Reads the common profile defaults on each access rather than caching a copy.
         */
        val DEFAULT: DictionaryTopicLookupPreferences
            get() = ProfilePrefsDefaults.common.dictionary.topicLookup
    }
}
