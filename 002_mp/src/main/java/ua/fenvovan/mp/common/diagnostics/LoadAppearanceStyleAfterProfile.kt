package ua.fenvovan.mp.common.diagnostics

internal suspend fun WorkspaceStartupController.loadAppearanceStyleAfterProfile() {
    // Same call as loadAppearanceStyle, kept as a distinct step after the profile.
    appearance.loadStartupAppearanceStyle()
}
