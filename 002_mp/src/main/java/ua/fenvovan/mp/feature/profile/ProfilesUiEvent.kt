/*
 * Defines the closed set of user actions the profile screen can send, as one sealed interface so
 * that a `when` over it can be exhaustive. Actions aimed at one item carry its path, naming
 * carries the typed name, and import carries the picked files. Actions that work on the current
 * selection or an open dialog are payload-free objects.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.common.port.PickedFile

sealed interface ProfilesUiEvent {
    data class Open(val activeProfilePath: String, val importAvailable: Boolean) : ProfilesUiEvent
    data class SelectForApply(val path: String) : ProfilesUiEvent
    data class ToggleInSelection(val path: String) : ProfilesUiEvent
    data class EnterSelection(val path: String) : ProfilesUiEvent
    data class DoubleTapItem(val path: String) : ProfilesUiEvent
    data object ConfirmSelection : ProfilesUiEvent
    data object StartCreate : ProfilesUiEvent
    data object StartRename : ProfilesUiEvent
    data object StartCopy : ProfilesUiEvent
    /**
     * One confirmation event serves create, rename and copy, so the name alone does not say which
     * flow it finishes.
     */
    data class NameConfirmed(val name: String) : ProfilesUiEvent
    data object CancelName : ProfilesUiEvent
    data object RequestDelete : ProfilesUiEvent
    data object ConfirmDelete : ProfilesUiEvent
    data object CancelDelete : ProfilesUiEvent
    data object ShareSelected : ProfilesUiEvent
    data object SaveSnapshot : ProfilesUiEvent
    data object StartRestoreSnapshot : ProfilesUiEvent
    data class SelectSnapshot(val path: String) : ProfilesUiEvent
    data object ConfirmRestoreSnapshot : ProfilesUiEvent
    data object CancelRestoreSnapshot : ProfilesUiEvent
    data object RequestDeleteSnapshot : ProfilesUiEvent
    data object ConfirmDeleteSnapshot : ProfilesUiEvent
    data object CancelDeleteSnapshot : ProfilesUiEvent
    data object RequestReset : ProfilesUiEvent
    data object ConfirmReset : ProfilesUiEvent
    data object CancelReset : ProfilesUiEvent
    /**
     * Only the request carries the action; the matching Confirm and Cancel events do not repeat
     * it.
     */
    data class RequestDeviceSettingsAction(
        val action: ProfileDeviceSettingsAction,
    ) : ProfilesUiEvent

    data object ConfirmDeviceSettingsAction : ProfilesUiEvent
    data object CancelDeviceSettingsAction : ProfilesUiEvent
    data object RequestImport : ProfilesUiEvent
    /**
     * The list type allows zero, one or several picked files.
     */
    data class ImportFiles(val files: List<PickedFile>) : ProfilesUiEvent
    data object ExitSelectionMode : ProfilesUiEvent
    data object RequestDismiss : ProfilesUiEvent
}
