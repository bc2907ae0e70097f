/*
 * Events sent to a modules-by-language selection screen: one opens it with its data, several
 * change which languages or abbreviations are selected, and three close it.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.InstalledModule

sealed interface ModulesSelectionByLanguageUiEvent {
    /**
     * Carries the modules to show and the abbreviations that start out excluded; loading is false
     * unless the caller sets it.
     */
    data class Open(
        val title: String,
        val modules: List<InstalledModule>,
        val initiallyExcludedAbbreviations: Set<String>,
        val loading: Boolean = false,
    ) : ModulesSelectionByLanguageUiEvent
    data object Close : ModulesSelectionByLanguageUiEvent
    data class ToggleLanguageExpansion(val languageCode: String) : ModulesSelectionByLanguageUiEvent
    data class ToggleAbbreviation(val abbreviation: String) : ModulesSelectionByLanguageUiEvent
    /**
     * Takes an explicit selected value for the whole language, where the toggle events carry only
     * a key.
     */
    data class SetLanguageSelected(val languageCode: String, val selected: Boolean) :
        ModulesSelectionByLanguageUiEvent

    data class SetAllSelected(val selected: Boolean) : ModulesSelectionByLanguageUiEvent
    data object Confirm : ModulesSelectionByLanguageUiEvent
    data object Cancel : ModulesSelectionByLanguageUiEvent
}
