/*
 * Extension helpers that produce the reset copies used by ProfileSettingsRecoveryCoordinator; each
 * returns a new value through copy instead of changing the receiver.
 */
@file:JvmName("ProfileSettingsRecoveryCoordinatorKt")

package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspace
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindow

internal fun ProfileWorkspace.resetLayout(primaryModule: String): ProfileWorkspace {
    // The layout collapses to one Bible window with the fixed id main_bible showing primaryModule;
    // it inherits the first old window's position, or null when there were no windows.
    val defaultWindow = ProfileWorkspaceWindow.defaultBible(
        id = "main_bible",
        moduleAbbreviation = primaryModule,
        position = windows.firstOrNull()?.position
    )
    return copy(
        windows = listOf(defaultWindow),
        activeWindowId = defaultWindow.id,
        true
    )
}

internal fun ProfilePrefs.resetDisplaySettings(
    primaryModule: String,
    configuration: ProfileDefaultsConfiguration
): ProfilePrefs {
    // Only the listed workspace fields, appearance, Bible position and shown features take
    // defaults; primaryModule is written back explicitly, and the other Bible interaction settings
    // and remaining prefs keep their current values.
    val defaults = ProfilePrefsDefaults.forConfiguration(configuration)
    return copy(
        workspace = workspace.copy(
            primaryBibleModuleAbbreviation = primaryModule,
            controlPanel = defaults.workspace.controlPanel,
            mainMenuArrangement = defaults.workspace.mainMenuArrangement,
            dashboardArrangement = defaults.workspace.dashboardArrangement,
            bibleWindowControlButtons = defaults.workspace.bibleWindowControlButtons,
            commentaryWindowControlButtons = defaults.workspace.commentaryWindowControlButtons,
            dictionaryWindowControlButtons = defaults.workspace.dictionaryWindowControlButtons,
            noteWindowControlButtons = defaults.workspace.noteWindowControlButtons,
            noteFormattingControlButtons = defaults.workspace.noteFormattingControlButtons,
            bibleActionModeButtons = defaults.workspace.bibleActionModeButtons,
        ),
        appearance = defaults.appearance,
        bible = bible.copy(
            position = defaults.bible.position,
            interaction = bible.interaction.copy(
                bibleShownFeatures = defaults.bible.interaction.bibleShownFeatures
            )
        )
    )
}
