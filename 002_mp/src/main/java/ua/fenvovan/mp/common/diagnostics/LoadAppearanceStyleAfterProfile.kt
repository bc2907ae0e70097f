/*
 * Runs the same appearance-style load as loadAppearanceStyle, through the appearance component.
 */
package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal suspend fun WorkspaceStartupController.loadAppearanceStyleAfterProfile() {
    appearance.loadStartupAppearanceStyle()
}
