/*
 * Immutable UI state for the dictionary module picker; loading starts true so the first frame
 * shows progress.
 */
package ua.fenvovan.mp.feature.dictionary.selection

import ua.fenvovan.mp.domain.module.InstalledModule

data class DictionaryModuleSelectionState(
    val modules: List<InstalledModule> = emptyList(),
    val strongLexiconAbbreviations: Set<String> = emptySet(),
    val loading: Boolean = true,
    val showModuleManagementDialog: Boolean = false,
)
