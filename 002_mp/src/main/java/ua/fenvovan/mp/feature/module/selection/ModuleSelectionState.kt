/*
 * Holds the module selection view's state as one immutable value: the installed modules of one
 * kind, marked and selected abbreviations, search and menu flags, language and set choices, and
 * drafts for editing hidden modules and module sets.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/**
 * Every field has a default, so ModuleSelectionState() starts empty with the BIBLE kind, the
 * INSTALLED_MODULES tab, the EDIT_SET editor screen and null nullable fields; a new state comes
 * from copy, e.g. copy(query = "x") keeps every other field.
 */
data class ModuleSelectionState(
    val title: String = "",
    val kind: ModuleKind = ModuleKind.BIBLE,
    val modules: List<InstalledModule> = emptyList(),
    val markedAbbreviations: Set<String> = emptySet(),
    val alwaysShowMarkColumn: Boolean = false,
    val selectedAbbreviation: String = "",
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val loadingMessage: String? = null,
    val showDownloadMoreModules: Boolean = false,
    val displayLanguageCode: String = "",
    val defaultSetName: String = "",
    val query: String = "",
    val languageMenuExpanded: Boolean = false,
    val showAllInstalledModules: Boolean = false,
    val hiddenModuleEditDraft: Set<String>? = null,
    val setMenuExpanded: Boolean = false,
    val editingSetName: String? = null,
    val moduleSetEditorDraft: ModuleSet? = null,
    val moduleSetEditorScreen: ModuleSetEditorScreen = ModuleSetEditorScreen.EDIT_SET,
    val selectSuggestedSetNameOnAppear: Boolean = false,
    val selectedAddAbbreviations: Set<String> = emptySet(),
    val mode: ModuleSelectionViewTab = ModuleSelectionViewTab.INSTALLED_MODULES,
    val selectedLanguage: String? = null,
    val selectedSetName: String? = null,
)
