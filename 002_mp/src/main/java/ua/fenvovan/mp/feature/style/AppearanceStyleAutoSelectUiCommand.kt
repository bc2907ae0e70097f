/*
 * Defines a closed set of three commands, so a when over them is exhaustive only when it handles
 * each.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent

sealed interface AppearanceStyleAutoSelectUiCommand {
    /**
     * Carries a whole appearance content value to save.
     */
    data class PersistAppearance(
        val appearance: AppearanceProfileContent,
    ) : AppearanceStyleAutoSelectUiCommand

    data object EngageAutoSelectionForAllWindows : AppearanceStyleAutoSelectUiCommand

    data object Dismiss : AppearanceStyleAutoSelectUiCommand
}
