/*
 * Declares the closed set of events the appearance style dialog can receive: opening and closing,
 * picking a style, editing it, naming new or copied styles, deleting, resetting and generation.
 * Because it is a sealed interface, a `when` over it can be exhaustive. Most events are
 * parameterless objects, and the data classes carry only the name, page, flag, edit state or
 * generation params each action needs.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams

sealed interface AppearanceStyleUiEvent {
    /**
     * Given only the two required arguments, `selectedStyleName` equals `activeStyleName`, the
     * page is `INTERFACE`, and `startInEdit` and `leaveEditClosesDialog` are false. The
     * `selectedStyleName` default is computed from `activeStyleName` on each construction.
     */
    data class Open(
        val activeStyleName: String,
        val appearanceMode: AppearanceMode,
        val startInEdit: Boolean = false,
        val selectedStyleName: String = activeStyleName,
        val selectedEditPage: AppearanceStyleEditPage = AppearanceStyleEditPage.INTERFACE,
        val leaveEditClosesDialog: Boolean = false,
    ) : AppearanceStyleUiEvent

    data object Close : AppearanceStyleUiEvent
    data object EnsureCatalogLoaded : AppearanceStyleUiEvent
    data class SelectStyleName(
        val name: String,
        val pendingUntilCatalog: Boolean = false,
    ) : AppearanceStyleUiEvent
    data object ConfirmSelection : AppearanceStyleUiEvent
    data object OpenEditScreen : AppearanceStyleUiEvent
    data object RequestLeaveEditScreen : AppearanceStyleUiEvent
    data object RequestCloseDialog : AppearanceStyleUiEvent
    data class CompleteUnsavedChangesAction(val saveChanges: Boolean) : AppearanceStyleUiEvent
    data object DismissUnsavedChangesDialog : AppearanceStyleUiEvent
    data class SelectedEditPageChanged(val page: AppearanceStyleEditPage) : AppearanceStyleUiEvent
    data class EditingStyleNameChanged(val name: String) : AppearanceStyleUiEvent
    data class PreviewUseNightModeChanged(val useNightMode: Boolean) : AppearanceStyleUiEvent
    data class EditStateChanged(val editState: AppearanceStyleEditState) : AppearanceStyleUiEvent
    data object SaveEditsAndReturnToSelection : AppearanceStyleUiEvent
    data object ShowNamePromptNew : AppearanceStyleUiEvent
    data object ShowNamePromptCopy : AppearanceStyleUiEvent
    data object DismissNamePrompt : AppearanceStyleUiEvent
    data class CreateStyleConfirmed(
        val name: String,
        val generationParams: AppearanceStyleGenerationParams,
    ) : AppearanceStyleUiEvent
    data class CopyStyleConfirmed(val name: String) : AppearanceStyleUiEvent
    data class RequestDeleteStyle(val styleName: String) : AppearanceStyleUiEvent
    /**
     * Carries no style name, so the target can only come from state left by an earlier
     * `RequestDeleteStyle`.
     */
    data object ConfirmDeleteStyle : AppearanceStyleUiEvent
    data object DismissDeleteStyle : AppearanceStyleUiEvent
    data class RequestResetStyle(val styleName: String) : AppearanceStyleUiEvent
    /**
     * Like the delete confirmation, this names no style and depends on a prior
     * `RequestResetStyle`.
     */
    data object ConfirmResetStyle : AppearanceStyleUiEvent
    data object DismissResetStyle : AppearanceStyleUiEvent
    data object ShowGenerationDialog : AppearanceStyleUiEvent
    data object DismissGenerationDialog : AppearanceStyleUiEvent
    data class ApplyGeneration(
        val params: AppearanceStyleGenerationParams,
    ) : AppearanceStyleUiEvent

    /**
     * `actionId` is a free string, so unlike the other events its values are not checked by the
     * compiler.
     */
    data class OverflowAction(val actionId: String) : AppearanceStyleUiEvent
}
