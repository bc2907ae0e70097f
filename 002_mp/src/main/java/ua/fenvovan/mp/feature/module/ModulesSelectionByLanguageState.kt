package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.InstalledModule

/**
 * UI-state of the selection-by-language dialog.
 */
data class ModulesSelectionByLanguageState(
    val title: String = "",
    val modules: List<InstalledModule> = emptyList(),
    val initiallyExcludedAbbreviations: Set<String> = emptySet(),
    val loading: Boolean = false,
    /** Expanded language sections. */
    val expandedLanguages: Set<String> = emptySet(),
    /** Draft exclusions edited in the dialog. */
    val draftExcluded: Set<String> = emptySet(),
)
