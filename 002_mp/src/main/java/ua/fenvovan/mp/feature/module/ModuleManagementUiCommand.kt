/*
 * One-shot commands that the module management feature sends to the UI layer: restart the app,
 * dismiss, persist profile prefs, or share a packed module archive file.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface ModuleManagementUiCommand {
    data object RestartApp : ModuleManagementUiCommand
    data object Dismiss : ModuleManagementUiCommand
    data class PersistProfilePrefs(
        val content: ProfilePrefs,
    ) : ModuleManagementUiCommand

    /** Asks the UI to share a packed module archive file. */
    data class ShareModuleArchive(
        val abbreviation: String,
        val absolutePath: String,
        val fileName: String,
    ) : ModuleManagementUiCommand
}
