/*
 * Holds the dictionary search's module-selection settings as a standalone value. from copies the
 * mode, set name and excluded abbreviations out of the DictionarySearchPreferences built from a
 * ProfilePrefs.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * By default only the current module is searched, with no named set and nothing excluded.
 */
data class DictionaryModuleSelectionPreferences(
    val moduleSelectionMode: ModuleSelectionForSearchMode = ModuleSelectionForSearchMode.CURRENT,
    val moduleSetName: String? = null,
    val excludedAbbreviations: List<String> = listOf(),
) {
    companion object {
        fun from(content: ProfilePrefs): DictionaryModuleSelectionPreferences {
            val search = DictionarySearchPreferences.from(content)
            return DictionaryModuleSelectionPreferences(
                moduleSelectionMode = search.moduleSelectionMode,
                moduleSetName = search.moduleSetName,
                excludedAbbreviations = search.excludedAbbreviations,
            )
        }
    }
}
