/*
 * Immutable settings for comparing text across Bible modules, with DEFAULT drawn from the shared
 * profile defaults.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleComparisonPreferences(
    val excludedModuleAbbreviations: List<String>,
    val selectionFromModuleSet: Boolean,
    val moduleSetName: String?,
    val showingModuleDescriptions: Boolean,
    val copyingOnClick: Boolean?,
    val showingEveryItemPosition: Boolean = false,
) {
    companion object {
        /**
         * Computed on every access from ProfilePrefsDefaults rather than stored once.
         */
        val DEFAULT: BibleComparisonPreferences
            get() = ProfilePrefsDefaults.common.bible.comparison
    }
}
