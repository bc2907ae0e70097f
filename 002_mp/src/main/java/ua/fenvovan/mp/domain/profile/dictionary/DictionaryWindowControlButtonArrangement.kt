/*
 * Pairs the ordered list of all control-button ids with the ids currently selected for display.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class DictionaryWindowControlButtonArrangement(
    val itemIds: List<String>,
    val selectedItemIds: List<String>,
) {
    companion object {
        val DEFAULT: DictionaryWindowControlButtonArrangement
            get() = ProfilePrefsDefaults.common.workspace.dictionaryWindowControlButtons
    }
}
