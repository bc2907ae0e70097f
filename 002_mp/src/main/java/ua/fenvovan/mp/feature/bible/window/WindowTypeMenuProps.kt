/*
 * Bundles what a window-type menu needs into one immutable value: its icon and label, whether it
 * can switch or close, control panel settings, and the callbacks it invokes.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/**
 * By default the menu starts collapsed, shows the auto-hide item, ignores expansion changes and
 * has a null move-resize callback.
 */
data class WindowTypeMenuProps(
    val imageVector: ImageVector,
    val contentDescription: String,
    val canSwitchWithPrevious: Boolean,
    val canSwitchWithNext: Boolean,
    val controlPanelPlacement: ControlPanelPlacement,
    val controlPanelAutoHide: Boolean,
    val expanded: Boolean = false,
    val showAutoHideItem: Boolean = true,
    val onOpen: () -> Unit,
    val onExpandedChange: (Boolean) -> Unit = {},
    val onSwitchWithPrevious: () -> Unit,
    val onSwitchWithNext: () -> Unit,
    val onClose: () -> Unit,
    val onControlPanelPlacementSelected: (ControlPanelPlacement) -> Unit,
    val onControlPanelAutoHideSelected: (Boolean) -> Unit,
    val onToggleMoveResizeMode: (() -> Unit)? = null,
)
