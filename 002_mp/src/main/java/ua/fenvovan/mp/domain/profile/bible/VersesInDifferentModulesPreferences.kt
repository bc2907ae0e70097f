/*
 * Copies the six fields of a ProfilePrefs's bible.comparison into a flat preference value;
 * withVersesInDifferentModulesPreferences reverses this by writing the same six fields back.
 * Constructor defaults apply only when the value is built directly, since from passes every field
 * explicitly. A null copyingOnClick or moduleSetName is carried over unchanged.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs

data class VersesInDifferentModulesPreferences(
    val excludedModuleAbbreviations: List<String> = emptyList(),
    val selectionFromModuleSet: Boolean = false,
    val moduleSetName: String? = null,
    val showingModuleDescriptions: Boolean = true,
    val copyingOnClick: Boolean? = null,
    val showingEveryItemPosition: Boolean = false,
) {
    companion object {
        fun from(content: ProfilePrefs): VersesInDifferentModulesPreferences {
            val comparison = content.bible.comparison
            return VersesInDifferentModulesPreferences(
                excludedModuleAbbreviations = comparison.excludedModuleAbbreviations,
                selectionFromModuleSet = comparison.selectionFromModuleSet,
                moduleSetName = comparison.moduleSetName,
                showingModuleDescriptions = comparison.showingModuleDescriptions,
                copyingOnClick = comparison.copyingOnClick,
                showingEveryItemPosition = comparison.showingEveryItemPosition,
            )
        }
    }
}
