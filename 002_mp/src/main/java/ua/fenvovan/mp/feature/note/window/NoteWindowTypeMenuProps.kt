/*
 * Bundles what a note window's type menu needs into one immutable value: its icon and label,
 * whether swaps with neighbouring windows are allowed, the control panel placement, and the
 * callbacks for each menu action.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/**
 * expanded defaults to false and onExpandedChange to a no-op, so a caller that omits both passes a
 * closed state and drops change notifications; onToggleMoveResizeMode is null unless given.
 */
data class NoteWindowTypeMenuProps(
    val imageVector: ImageVector,
    val contentDescription: String,
    val canSwitchWithPrevious: Boolean,
    val canSwitchWithNext: Boolean,
    val controlPanelPlacement: ControlPanelPlacement,
    val expanded: Boolean = false,
    val onOpen: () -> Unit,
    val onExpandedChange: (Boolean) -> Unit = {},
    val onSwitchWithPrevious: () -> Unit,
    val onSwitchWithNext: () -> Unit,
    val onClose: () -> Unit,
    val onControlPanelPlacementSelected: (ControlPanelPlacement) -> Unit,
    val onToggleMoveResizeMode: (() -> Unit)? = null,
)
