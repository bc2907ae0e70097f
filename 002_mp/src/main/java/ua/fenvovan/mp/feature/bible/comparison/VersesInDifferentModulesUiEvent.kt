/*
 * Defines the closed set of events that drive a verse-comparison screen, with payload-carrying
 * cases as data classes and payload-free ones as data objects. Because the interface is sealed, an
 * exhaustive `when` expression over it stops compiling until a newly added case is handled. Only
 * Open carries the initial request, the copying and sharing set ids and the share subject, while
 * ProfilePrefsChanged carries just a new ProfilePrefs.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

sealed interface VersesInDifferentModulesUiEvent {
    data class Open(
        val request: VersesInDifferentModulesRequest,
        val profilePrefs: ProfilePrefs,
        val copyingSetId: String,
        val sharingSetId: String,
        val shareSubject: String,
    ) : VersesInDifferentModulesUiEvent

    data class ProfilePrefsChanged(
        val profilePrefs: ProfilePrefs,
    ) : VersesInDifferentModulesUiEvent

    data object Close : VersesInDifferentModulesUiEvent

    data object OpenModulesPicker : VersesInDifferentModulesUiEvent

    /**
     * Carries a whole ComparisonModulesPicker value rather than a single edit.
     */
    data class ModulesPickerChanged(
        val picker: ComparisonModulesPicker,
    ) : VersesInDifferentModulesUiEvent

    data object ModulesPickerConfirmed : VersesInDifferentModulesUiEvent

    data object ModulesPickerDismissed : VersesInDifferentModulesUiEvent

    data object ToggleShowDescriptions : VersesInDifferentModulesUiEvent

    data object ToggleShowEveryItemPosition : VersesInDifferentModulesUiEvent

    data object ToggleShowExplanations : VersesInDifferentModulesUiEvent

    /**
     * Mode is nullable, so this event has three distinct values: true, false and null.
     */
    data class CopyingOnClickChanged(
        val mode: Boolean?,
    ) : VersesInDifferentModulesUiEvent

    data object CopyCheckboxLongClick : VersesInDifferentModulesUiEvent

    data object ShareSelected : VersesInDifferentModulesUiEvent

    data object OpenShareSettings : VersesInDifferentModulesUiEvent

    data object CloseShareSettings : VersesInDifferentModulesUiEvent

    data class ShareSettingsApplied(
        val preferences: VersesSharingPreferences,
    ) : VersesInDifferentModulesUiEvent

    /**
     * Index identifies the item by position, and the nullable selectionAction gives each index
     * three possible variants.
     */
    data class ItemAction(
        val index: Int,
        val selectionAction: Boolean?,
    ) : VersesInDifferentModulesUiEvent
}
