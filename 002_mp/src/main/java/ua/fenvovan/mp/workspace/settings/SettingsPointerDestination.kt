package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * The overlay a pointer opens: [Overlay] is a fixed overlay that does not depend on the active
 * Bible window; [BibleWindowOverlay] is built for the active Bible window.
 */
internal sealed interface SettingsPointerDestination {
    /**
     * Overlay entries always pass availableFor. Its exhaustive when must handle any new subtype
     * before compiling.
     */
    data class Overlay(val overlay: WorkspaceOverlay) : SettingsPointerDestination

    /** [build] receives the active Bible window's id and returns the overlay to open on it. */
    data class BibleWindowOverlay(val build: (windowId: String) -> WorkspaceOverlay) : SettingsPointerDestination
}
