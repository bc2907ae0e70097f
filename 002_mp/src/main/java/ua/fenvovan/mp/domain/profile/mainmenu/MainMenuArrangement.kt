/*
 * Describes a main menu layout as ordered top-level item ids, ordered group ids, and each group's
 * item ids keyed by group id.
 */
package ua.fenvovan.mp.domain.profile.mainmenu

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class MainMenuArrangement(
    val mainItemIds: List<String>,
    val groupIds: List<String>,
    val groupItemIds: Map<String, List<String>>,
) {
    companion object {
        /**
         * The getter reads the common profile defaults on each access.
         */
        val DEFAULT: MainMenuArrangement
            get() = ProfilePrefsDefaults.common.workspace.mainMenuArrangement
    }
}
