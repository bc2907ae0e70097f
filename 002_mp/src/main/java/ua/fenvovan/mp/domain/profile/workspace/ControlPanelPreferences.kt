/*
 * Holds where a window's control panel sits and whether it auto-hides.
 */
package ua.fenvovan.mp.domain.profile.workspace

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Control-panel placement + auto-hide flag.
 */
data class ControlPanelPreferences(
    val placement: ControlPanelPlacement,
    val autoHide: Boolean,
) {
    companion object {
        /**
         * A getter, so each access re-reads the shared profile defaults rather than storing them.
         */
        val DEFAULT: ControlPanelPreferences
            get() = ProfilePrefsDefaults.common.workspace.controlPanel
    }
}
