/*
 * Declares, as one sealed interface, the closed set of events the module management UI can emit.
 * Events without a payload are data objects and events with a payload are data classes, so two
 * events with equal payloads compare equal. All subtypes are declared here, so a `when` expression
 * over ModuleManagementUiEvent can be exhaustive without an `else` branch, and adding a subtype
 * makes such expressions fail to compile until they handle it.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface ModuleManagementUiEvent {
    /**
     * Only profilePrefs is required. initialDirection and focusModuleKind default to null, so a
     * caller can pass just the prefs and leave both unset.
     */
    data class Open(
        val initialDirection: ModuleManagementDirection? = null,
        val focusModuleKind: ModuleKind? = null,
        val profilePrefs: ProfilePrefs,
    ) : ModuleManagementUiEvent

    /**
     * Carries a whole ProfilePrefs value rather than a single changed field.
     */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : ModuleManagementUiEvent
    /**
     * A data object has exactly one instance and a generated toString, so it can be matched with
     * `is` or compared with `==`.
     */
    data object Shown : ModuleManagementUiEvent
    data object Close : ModuleManagementUiEvent
    data object RequestDismiss : ModuleManagementUiEvent
    data object DismissRestartPrompt : ModuleManagementUiEvent
    data class DirectionSelected(val direction: ModuleManagementDirection) : ModuleManagementUiEvent
    data object NavigateBack : ModuleManagementUiEvent
    /**
     * The language is nullable, so null is a valid value here and is distinct from any string,
     * including an empty one.
     */
    data class LanguageSelected(val language: String?) : ModuleManagementUiEvent
    data class ItemQueryChanged(val query: String) : ModuleManagementUiEvent
    data class AvailabilityFilterSelected(val filter: ModuleManagementAvailabilityFilter) : ModuleManagementUiEvent
    data object ToggleAddedUpdatedOnly : ModuleManagementUiEvent
    data object ToggleAvailableOnly : ModuleManagementUiEvent
    data object ToggleFromExtraRegistriesOnly : ModuleManagementUiEvent
    /**
     * Carries the complete resulting set of kinds instead of one toggled kind. Because it is a
     * Set, duplicate kinds collapse into one.
     */
    data class ExpandedKindsChanged(val kinds: Set<ModuleKind>) : ModuleManagementUiEvent
    data object ShowExtraRegistryAddDialog : ModuleManagementUiEvent
    data object DismissExtraRegistryAddDialog : ModuleManagementUiEvent
    /**
     * Holds the URL text as typed; this type applies no validation to it.
     */
    data class ExtraRegistryAddUrlChanged(val url: String) : ModuleManagementUiEvent
    data object CheckExtraRegistryUrl : ModuleManagementUiEvent
    data object ConfirmAddExtraRegistry : ModuleManagementUiEvent
    /**
     * Extra registries are identified by a file name string in this event and in the selection
     * events below, not by an item object.
     */
    data class ShowExtraRegistryDetails(val fileName: String) : ModuleManagementUiEvent
    data object DismissExtraRegistryDetails : ModuleManagementUiEvent
    data class CopyExtraRegistryDetails(val text: String) : ModuleManagementUiEvent
    data class EnterExtraRegistrySelection(val fileName: String) : ModuleManagementUiEvent
    data class ToggleExtraRegistrySelection(val fileName: String) : ModuleManagementUiEvent
    data object ExitExtraRegistrySelection : ModuleManagementUiEvent
    data object RequestDeleteSelectedExtraRegistries : ModuleManagementUiEvent
    data object ConfirmDeleteExtraRegistry : ModuleManagementUiEvent
    data object DismissDeleteExtraRegistry : ModuleManagementUiEvent
    /**
     * Identifies the item only by its key string, whereas the operation and share events carry the
     * whole ModuleManagementItem.
     */
    data class ItemSelected(val itemKey: String) : ModuleManagementUiEvent
    /**
     * Pairs the target item with the kind of operation to run on it. Data class equality compares
     * both values.
     */
    data class StartOperation(
        val item: ModuleManagementItem,
        val kind: ModuleManagementOperationKind,
    ) : ModuleManagementUiEvent
    data object ConfirmBundleOperation : ModuleManagementUiEvent
    data object DismissBundleOperationConfirmation : ModuleManagementUiEvent
    data object ConfirmDependencyInstall : ModuleManagementUiEvent
    data object DismissDependencyInstallConfirmation : ModuleManagementUiEvent
    data object ConfirmBundleExtraFilesAll : ModuleManagementUiEvent
    data object ConfirmBundleExtraFilesUnmodified : ModuleManagementUiEvent
    data object DismissBundleConfirmation : ModuleManagementUiEvent
    data object ConfirmStillUsedDelete : ModuleManagementUiEvent
    data object ConfirmStillUsedKeep : ModuleManagementUiEvent
    data object DismissStillUsedConfirmation : ModuleManagementUiEvent
    data object ConfirmAdditionalModuleDeletion : ModuleManagementUiEvent
    data object DismissAdditionalModuleDeletion : ModuleManagementUiEvent
    data object CancelActiveOperation : ModuleManagementUiEvent
    /**
     * Equality of this event depends on equality of the carried ModuleManagementItem.
     */
    data class CancelScheduledDeletion(val item: ModuleManagementItem) : ModuleManagementUiEvent
    data class CancelScheduledUpdate(val item: ModuleManagementItem) : ModuleManagementUiEvent
    data object ApplyPendingModuleRegistry : ModuleManagementUiEvent
    data object ForceRegistryRefresh : ModuleManagementUiEvent
    data object ShowRegistryRefreshError : ModuleManagementUiEvent
    data object DismissRegistryRefreshError : ModuleManagementUiEvent
    data object ClearAllUpdateHighlights : ModuleManagementUiEvent
    data object ConfirmClearAllUpdateHighlights : ModuleManagementUiEvent
    data object DismissClearAllUpdateHighlights : ModuleManagementUiEvent
    data class ClearUpdateHighlight(val item: ModuleManagementItem) : ModuleManagementUiEvent
    data object UnlockHiddenDownloadAccess : ModuleManagementUiEvent
    data object DismissHiddenModuleDownloadProhibition : ModuleManagementUiEvent
    data object RestartApp : ModuleManagementUiEvent
    data class ShareModule(val item: ModuleManagementItem) : ModuleManagementUiEvent
    data object ModuleShareArchiveHandedOff : ModuleManagementUiEvent
}
