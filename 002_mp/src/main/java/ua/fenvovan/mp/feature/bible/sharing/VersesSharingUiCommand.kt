/*
 * Commands the sharing dialog sends out: a preference change along with the groups expanded at
 * that moment, the primary action with its preferences and mode, or a defect report.
 */
package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

sealed interface VersesSharingUiCommand {
    /**
     * Also carries the action that caused the change.
     */
    data class PreferencesChanged(
        val preferences: VersesSharingPreferences,
        val expandedGroups: List<VersesSharingSettingsGroup>,
        val action: VersesSharingAction,
    ) : VersesSharingUiCommand

    data class PrimaryAction(
        val preferences: VersesSharingPreferences,
        val mode: VersesSharingDialogMode,
    ) : VersesSharingUiCommand

    data object ReportDefect : VersesSharingUiCommand
}
