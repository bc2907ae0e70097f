/*
 * Loads the startup appearance style through the controller's appearance component.
 */
package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal suspend fun WorkspaceStartupController.loadAppearanceStyle() {
    appearance.loadStartupAppearanceStyle()
}
