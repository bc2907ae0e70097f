package ua.fenvovan.mp.domain.style


/** Which window control color pair is used: the accent pair or the panel pair. */
enum class WindowControlColorsMode {
    PRIMARY_ACTION,
    PANEL,
}

/** Foreground colour of the window-control strip: the panel foreground colour. */
val InterfaceAppearance.windowControlForegroundColor: DayNightColor
    get() = colors.foregroundColor

/** Window-control controls are panel-coloured. */
val InterfaceAppearance.windowControlBackgroundColor: DayNightColor
    get() = colors.panelBackgroundColor

/**
 * Compares the legacy workspace-window colours (if any) against [colors] to decide which
 * family the strip inherits from; falls back to [WindowControlColorsMode.PANEL].
 */
fun deriveWindowControlColorsMode(
    colors: InterfaceColors,
    legacyWorkspaceWindow: InterfaceColors?,
    legacyStripBackgroundSpecified: Boolean,
): WindowControlColorsMode {
    // Without a legacy strip background there is nothing to compare against, so the panel family
    // applies.
    if (!legacyStripBackgroundSpecified || legacyWorkspaceWindow == null) {
        return WindowControlColorsMode.PANEL
    }
    // The legacy strip background is read from the workspace window's primary-action background.
    val stripBackground = legacyWorkspaceWindow.primaryActionBackgroundColor
    // Branches are tried in order, so when the primary-action and panel backgrounds are equal,
    // PRIMARY_ACTION wins.
    return when (stripBackground) {
        colors.primaryActionBackgroundColor -> WindowControlColorsMode.PRIMARY_ACTION
        colors.panelBackgroundColor -> WindowControlColorsMode.PANEL
        else -> WindowControlColorsMode.PANEL // custom strip background, not an exact family match
    }
}

/**
 * Returns the legacy strip background and foreground colours when the legacy strip background
 * differs from the background of the family selected by [mode].
 *
 * Returns `null` when no override is needed.
 */
fun legacyWindowControlStripOverrides(
    colors: InterfaceColors,
    mode: WindowControlColorsMode,
    legacyWorkspaceWindow: InterfaceColors?,
    legacyStripBackgroundSpecified: Boolean,
): Pair<DayNightColor, DayNightColor>? {
    if (!legacyStripBackgroundSpecified || legacyWorkspaceWindow == null) return null
    val stripBackground = legacyWorkspaceWindow.primaryActionBackgroundColor
    val stripForeground = legacyWorkspaceWindow.primaryActionForegroundColor
    // Background of the family the mode selects, to be compared with the legacy strip background.
    val matchingPrimaryBackground = when (mode) {
        WindowControlColorsMode.PRIMARY_ACTION -> colors.primaryActionBackgroundColor
        WindowControlColorsMode.PANEL -> colors.panelBackgroundColor
    }
    // Equal backgrounds mean the selected family already reproduces the strip, so no override is
    // returned.
    if (
        stripBackground == matchingPrimaryBackground
    ) {
        return null
    }
    // Background first, foreground second.
    return stripBackground to stripForeground
}
