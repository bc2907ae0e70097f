/*
 * Holds, as one immutable value, what a window type menu needs: icon and description, flags for
 * switching with neighbours, control panel placement and auto-hide choices, and the callbacks for
 * each action.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/**
 * Only expanded, showAutoHideItem, onExpandedChange and onToggleMoveResizeMode have defaults;
 * onExpandedChange defaults to a no-op, and the move-resize callback may stay null.
 */
data class BibleWindowTypeMenuProps(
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
    val onToggleMoveResizeMode: (() -> Unit)? = null
)
