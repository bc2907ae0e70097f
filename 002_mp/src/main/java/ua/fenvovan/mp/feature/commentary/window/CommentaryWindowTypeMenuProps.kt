/*
 * Bundles what a commentary window-type menu needs into one immutable value: its icon, its
 * description, whether it can switch with neighbours, the control panel placement, the expansion
 * flag, and the callbacks for each action.
 */
package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/**
 * Only expanded, onExpandedChange and onToggleMoveResizeMode have defaults, so callers must pass
 * every other field; as a data class, equality compares all fields, including the lambdas.
 */
data class CommentaryWindowTypeMenuProps(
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
