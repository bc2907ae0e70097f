package ua.fenvovan.mp.common.diagnostics

internal suspend fun WorkspaceStartupController.loadAppearanceStyle() {
    // Identical call to loadAppearanceStyleAfterProfile; the two steps differ only in name.
    appearance.loadStartupAppearanceStyle()
}
