/*
 * Models a profile's dictionary search settings and reads them out of the stored profile
 * preferences. Every field comes from the stored dictionary search block except
 * showingModuleDescriptions, which from() takes from the Bible comparison settings. That keeps the
 * value read here equal to the one withDictionarySearchPreferences writes back.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Dictionary search settings within a profile.
 */
data class DictionarySearchPreferences(
    val lastSearchText: String,
    val searchHistory: List<String>,
    val ignoreAccents: Boolean,
    val moduleSelectionMode: ModuleSelectionForSearchMode,
    val moduleAbbreviation: String?,
    val excludedAbbreviations: List<String>,
    val moduleSetName: String?,
    val copyingOnClick: Boolean?,
    val topicsOnly: Boolean,
    val fromBeginning: Boolean,
    /** Articles vs topics filter. */
    val showArticles: Boolean,
    /** Mirrors the Bible comparison setting for showing module descriptions. */
    val showingModuleDescriptions: Boolean,
) {
    companion object {
        /**
         * A getter, so it is read from the common profile defaults on each access rather than
         * stored once.
         */
        val DEFAULT: DictionarySearchPreferences
            get() = ProfilePrefsDefaults.common.dictionary.search

        fun from(content: ProfilePrefs): DictionarySearchPreferences =
            content.dictionary.search.copy(
                showingModuleDescriptions = content.bible.comparison.showingModuleDescriptions,
            )
    }
}
