package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/**
 * Defaults open the list phase for comparison with no sets, editor draft or pending deletion.
 */
data class BibleModuleSetForComparisonState(
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val purpose: BibleModuleSetSelectionPurpose = BibleModuleSetSelectionPurpose.COMPARISON,
    val phase: BibleModuleSetForComparisonPhase = BibleModuleSetForComparisonPhase.LIST,
    val sets: List<ModuleSet> = emptyList(),
    val draftSelectedName: String? = null,
    /** Multi-select toggles; empty when not in selection mode. */
    val mutateSelectedNames: Set<String> = emptySet(),
    /** Set names pending delete confirmation. */
    val deleteConfirmNames: List<String>? = null,
    /** Non-null when editing an existing set; null = create new set. */
    val editorOriginalName: String? = null,
    val editorDraft: ModuleSet? = null,
    /** Whether the suggested set name gets selected when the editor appears. */
    val selectSuggestedSetNameOnAppear: Boolean = false,
    val installedModules: List<InstalledModule> = emptyList(),
    val modulesLoading: Boolean = false,
    val defaultSetName: String = "",
) {
    /**
     * Derived rather than stored, so selection mode ends as soon as the last toggle is cleared,
     * and it needs at least one name to begin.
     */
    val selectionMode: Boolean
        get() = mutateSelectedNames.isNotEmpty()
}
