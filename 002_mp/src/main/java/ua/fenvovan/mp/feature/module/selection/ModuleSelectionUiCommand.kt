/*
 * Commands the module selection view model sends to its host: saving changed profile preferences,
 * passing on a chosen module, opening module management, and closing.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface ModuleSelectionUiCommand {
    data class PersistProfilePrefs(
        val content: ProfilePrefs,
    ) : ModuleSelectionUiCommand

    data class ModuleSelected(
        val module: InstalledModule,
    ) : ModuleSelectionUiCommand

    data object OpenModuleManagement : ModuleSelectionUiCommand

    data object Dismiss : ModuleSelectionUiCommand
}
