/*
 * Defines every event that a screen for choosing, creating, editing and deleting Bible module sets
 * for comparison can receive, starting from opening it with profile preferences. Because the
 * interface is sealed, a when over these events can be checked for exhaustiveness.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

sealed interface BibleModuleSetForComparisonUiEvent {
    /**
     * Callers that leave purpose out get COMPARISON, so other BibleModuleSetSelectionPurpose
     * values must be passed explicitly.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val defaultSetName: String,
        val purpose: BibleModuleSetSelectionPurpose = BibleModuleSetSelectionPurpose.COMPARISON,
    ) : BibleModuleSetForComparisonUiEvent

    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : BibleModuleSetForComparisonUiEvent
    data object Close : BibleModuleSetForComparisonUiEvent
    data object Dismiss : BibleModuleSetForComparisonUiEvent
    /**
     * The name is nullable, so the event can clear the draft selection as well as set it.
     */
    data class DraftSelectedNameChanged(val name: String?) : BibleModuleSetForComparisonUiEvent
    data class MutateSelectedNamesChanged(val names: Set<String>) : BibleModuleSetForComparisonUiEvent
    /**
     * The list is nullable, so null and an empty list reach the handler as different values.
     */
    data class DeleteConfirmNamesChanged(val names: List<String>?) : BibleModuleSetForComparisonUiEvent
    data object StartCreate : BibleModuleSetForComparisonUiEvent
    data class StartEdit(val moduleSet: ModuleSet) : BibleModuleSetForComparisonUiEvent
    data object DismissEditor : BibleModuleSetForComparisonUiEvent
    data class EditorDraftChanged(val draft: ModuleSet) : BibleModuleSetForComparisonUiEvent
    data object SuggestedSetNameSelectionConsumed : BibleModuleSetForComparisonUiEvent
    /**
     * ApplyEditor carries the draft to apply, separately from the EditorDraftChanged updates.
     */
    data class ApplyEditor(val draft: ModuleSet) : BibleModuleSetForComparisonUiEvent
    data class ApplySetSelection(val name: String) : BibleModuleSetForComparisonUiEvent
    data object SwitchToAllModules : BibleModuleSetForComparisonUiEvent
    data object OpenAddModules : BibleModuleSetForComparisonUiEvent
    data class AddModulesConfirmed(val stillExcluded: List<String>) : BibleModuleSetForComparisonUiEvent
    data object CancelAddModules : BibleModuleSetForComparisonUiEvent
    data object ConfirmDelete : BibleModuleSetForComparisonUiEvent
    data object DismissDeleteConfirm : BibleModuleSetForComparisonUiEvent
}
