package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowLayout

/**
 * Replaces the shown features of one window in [DeviceWorkspace].
 * Pure; preserves every other window's entry and every other field of the profile.
 */
fun DeviceWorkspace.withWindowShownFeatures(
    windowId: String,
    shownFeatures: BibleShownFeatures,
): DeviceWorkspace = withWindowBibleSettings(windowId, shownFeatures = shownFeatures)

/** Per-window appearance preset name. Blank clears the choice. */
fun DeviceWorkspace.withWindowAppearanceStyleName(
    windowId: String,
    appearanceStyleName: String?,
): DeviceWorkspace = updateWindow(windowId) { window ->
    window.copy(appearanceStyleName = appearanceStyleName?.takeIf { it.isNotBlank() })
}

/** Sets whether a Bible window's appearance preset is selected automatically. */
fun DeviceWorkspace.withWindowAppearanceStyleAutoSelected(
    windowId: String,
    appearanceStyleAutoSelected: Boolean,
): DeviceWorkspace = updateWindow(windowId) { window ->
    window.copy(appearanceStyleAutoSelected = appearanceStyleAutoSelected)
}

/** Sets whether a Bible window inherits the common style colors. */
fun DeviceWorkspace.withWindowInheritsCommonStyleColors(
    windowId: String,
    inheritsCommonStyleColors: Boolean,
): DeviceWorkspace = updateWindow(windowId) { window ->
    window.copy(inheritsCommonStyleColors = inheritsCommonStyleColors)
}

/**
 * Updates per-window Bible settings. Parameters left `null` keep the window's current values.
 */
fun DeviceWorkspace.withWindowBibleSettings(
    windowId: String,
    contentScalePercentage: Int? = null,
    shownFeatures: BibleShownFeatures? = null,
    appearanceStyleName: String? = null,
    appearanceStyleAutoSelected: Boolean? = null,
    inheritsCommonStyleColors: Boolean? = null,
): DeviceWorkspace = updateWindow(windowId) { window ->
    window.copy(
        contentScalePercentage = contentScalePercentage ?: window.contentScalePercentage,
        bibleShownFeatures = shownFeatures ?: window.bibleShownFeatures,
        appearanceStyleName = appearanceStyleName ?: window.appearanceStyleName,
        appearanceStyleAutoSelected = appearanceStyleAutoSelected
            ?: window.appearanceStyleAutoSelected,
        inheritsCommonStyleColors = inheritsCommonStyleColors
            ?: window.inheritsCommonStyleColors,
    )
}

/** Copies the normalized source scale to every other window layout; the source window is left unchanged. */
fun DeviceWorkspace.copyBibleWindowScaleToOthers(
    sourceWindowId: String,
    percentage: Int,
): DeviceWorkspace {
    // Normalized once and shared by every target. The source window keeps its own current scale,
    // even if that differs from this value.
    val normalized = WorkspaceContentScale.normalizedPercentage(percentage)
    val windows = workspaceLayout.windows.map { window ->
        if (window.workspaceWindowId == sourceWindowId) {
            // Every window with this id is skipped. If no window has it, every window gets the new
            // scale.
            window
        } else {
            window.copy(contentScalePercentage = normalized)
        }
    }
    // Only the window list is replaced. The rest of the layout and profile is carried over by
    // copy.
    return copy(workspaceLayout = workspaceLayout.copy(windows = windows))
}

/**
 * Copies [features] to every other window layout, and to the source window too when [includingSource] is set.
 */
fun DeviceWorkspace.copyBibleWindowFeaturesToOthers(
    sourceWindowId: String,
    features: BibleShownFeatures,
    includingSource: Boolean = false,
): DeviceWorkspace {
    // Unlike the scale copy, features are applied as given, with no normalization.
    val windows = workspaceLayout.windows.map { window ->
        if (window.workspaceWindowId == sourceWindowId && !includingSource) {
            // If no window has sourceWindowId, every window is updated whatever includingSource
            // says.
            window
        } else {
            window.copy(bibleShownFeatures = features)
        }
    }
    return copy(workspaceLayout = workspaceLayout.copy(windows = windows))
}

/** Applies [transform] to the window with [windowId], appending a new layout for it when it is absent. */
private fun DeviceWorkspace.updateWindow(
    windowId: String,
    transform: (WorkspaceWindowLayout) -> WorkspaceWindowLayout,
): DeviceWorkspace {
    val existing = workspaceLayout.windows
    // Every window sharing windowId is transformed, not just the first.
    val updated = if (existing.any { it.workspaceWindowId == windowId }) {
        existing.map { window ->
            if (window.workspaceWindowId == windowId) transform(window) else window
        }
    } else {
        // The new layout takes the next index, existing.size, so it is appended last. For example,
        // with 3 windows it gets index 3. Windows are never removed here.
        existing + transform(
            WorkspaceWindowLayout.inBothOrientations(windowId, existing.size),
        )
    }
    // Other windows keep their position and values, so callers can chain several updates.
    return copy(workspaceLayout = workspaceLayout.copy(windows = updated))
}
