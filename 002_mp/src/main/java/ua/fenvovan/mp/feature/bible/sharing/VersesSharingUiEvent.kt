/*
 * Defines a closed set of events for the verses-sharing dialog, so a `when` over
 * VersesSharingUiEvent can cover every case without an else branch. Payload-free events are data
 * objects and the rest are data classes holding only their payload.
 */
package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingDefaultSetNames
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

sealed interface VersesSharingUiEvent {
    /**
     * Open brings the mode, context, stored preferences, expanded groups and default set names
     * together in one event.
     */
    data class Open(
        val mode: VersesSharingDialogMode,
        val context: VersesSharingDialogContext,
        val preferences: VersesSharingPreferences,
        val expandedGroups: Set<VersesSharingSettingsGroup>,
        val defaultSetNames: VersesSharingDefaultSetNames,
    ) : VersesSharingUiEvent

    data object Close : VersesSharingUiEvent

    /**
     * Sets are named here only by their string id.
     */
    data class SetSelected(val setId: String) : VersesSharingUiEvent

    data class EditSet(val setId: String) : VersesSharingUiEvent

    data class SetMenuAction(val action: VersesSharingSetMenuAction) : VersesSharingUiEvent

    data object CancelCustomize : VersesSharingUiEvent

    data object ApplyCustomize : VersesSharingUiEvent

    data class PreviewExpandedChanged(val expanded: Boolean) : VersesSharingUiEvent

    /**
     * Holds the full set of expanded groups, not a single toggled group.
     */
    data class ExpandedGroupsChanged(val groups: Set<VersesSharingSettingsGroup>) : VersesSharingUiEvent

    /**
     * Holds a whole VersesSharingSettings value rather than one changed field.
     */
    data class SettingsChanged(val settings: VersesSharingSettings) : VersesSharingUiEvent

    data class SetNameChanged(val name: String) : VersesSharingUiEvent

    /**
     * Neither ConfirmDeleteSet nor DismissDeleteSet holds a set id.
     */
    data object ConfirmDeleteSet : VersesSharingUiEvent

    data object DismissDeleteSet : VersesSharingUiEvent

    data object PrimaryAction : VersesSharingUiEvent

    data object ReportDefect : VersesSharingUiEvent
}
