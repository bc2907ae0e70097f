/*
 * Sealed set of commands the workspace settings UI emits, so a when over it can be exhaustive
 * without an else branch. The Persist variants each wrap a value to store, OpenOverlay names an
 * overlay, and RestartApp and Dismiss carry no data.
 */
package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

sealed interface WorkspaceSettingsUiCommand {
    data class PersistProfilePrefs(val content: ProfilePrefs) : WorkspaceSettingsUiCommand
    data class PersistActionShortcuts(
        val actionShortcuts: Map<FrequentAction, List<String>>,
    ) : WorkspaceSettingsUiCommand

    data class PersistAutomaticScreenOff(
        val automaticScreenOff: AutomaticScreenOff,
    ) : WorkspaceSettingsUiCommand

    data class OpenOverlay(val overlay: WorkspaceOverlay) : WorkspaceSettingsUiCommand
    data object RestartApp : WorkspaceSettingsUiCommand
    data object Dismiss : WorkspaceSettingsUiCommand
}
