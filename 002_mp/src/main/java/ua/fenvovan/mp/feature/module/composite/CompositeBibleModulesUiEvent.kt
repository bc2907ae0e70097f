/*
 * Defines the closed set of events for a screen that manages composite Bible modules, with each
 * event's payload held as immutable fields. The events fall into four groups: opening and leaving
 * the screen, managing the module list (including a two-step delete), editing one module and its
 * ordered components, and a nested book-set selection flow tied to a single component.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * Because the interface is sealed, a `when` over it can be exhaustive without an else branch.
 */
sealed interface CompositeBibleModulesUiEvent {
    data class Open(val profilePrefs: ProfilePrefs) : CompositeBibleModulesUiEvent
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CompositeBibleModulesUiEvent
    data object Close : CompositeBibleModulesUiEvent
    data object NavigateBack : CompositeBibleModulesUiEvent
    data object Dismiss : CompositeBibleModulesUiEvent

    data object AddModule : CompositeBibleModulesUiEvent
    data class EditModule(val abbreviation: String) : CompositeBibleModulesUiEvent
    data class RequestDeleteModule(val abbreviation: String) : CompositeBibleModulesUiEvent
    /**
     * Carries no abbreviation, so on its own it names no module.
     */
    data object ConfirmDeleteModule : CompositeBibleModulesUiEvent
    data object DismissDeleteModule : CompositeBibleModulesUiEvent

    data object CancelEditor : CompositeBibleModulesUiEvent
    data object ConfirmEditor : CompositeBibleModulesUiEvent
    data class AbbreviationChanged(val abbreviation: String) : CompositeBibleModulesUiEvent
    data class DescriptionChanged(val description: String) : CompositeBibleModulesUiEvent
    data object AddComponent : CompositeBibleModulesUiEvent
    /**
     * Components are addressed by itemId rather than by module abbreviation.
     */
    data class DeleteComponent(val itemId: String) : CompositeBibleModulesUiEvent
    /**
     * The delta is a signed Int, and no range is enforced here.
     */
    data class MoveComponent(val itemId: String, val delta: Int) : CompositeBibleModulesUiEvent
    data class ComponentModuleSelected(val itemId: String, val abbreviation: String) : CompositeBibleModulesUiEvent
    data class OpenBookSetFlow(
        val itemId: String,
        val start: BookSetSelectionFlowStart,
    ) : CompositeBibleModulesUiEvent
    data object CloseBookSetFlow : CompositeBibleModulesUiEvent
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : CompositeBibleModulesUiEvent
    data class BookSetProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CompositeBibleModulesUiEvent
}
