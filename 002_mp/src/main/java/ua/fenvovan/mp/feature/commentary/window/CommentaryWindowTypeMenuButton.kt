/*
 * Adapts commentary window props to the shared window type menu button. It passes the icon,
 * description, switch, placement, expand, open, close and move-resize values through unchanged.
 */
package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.runtime.Composable

import ua.fenvovan.mp.feature.bible.window.WindowTypeMenuButton
import ua.fenvovan.mp.feature.bible.window.WindowTypeMenuProps

@Composable
fun CommentaryWindowTypeMenuButton(props: CommentaryWindowTypeMenuProps) {
    // Auto-hide is fixed to false and its menu item is hidden. An empty lambda fills the required
    // auto-hide callback slot, so selecting auto-hide can have no effect on a commentary window.
    WindowTypeMenuButton(
        WindowTypeMenuProps(
            imageVector = props.imageVector,
            contentDescription = props.contentDescription,
            canSwitchWithPrevious = props.canSwitchWithPrevious,
            canSwitchWithNext = props.canSwitchWithNext,
            controlPanelPlacement = props.controlPanelPlacement,
            controlPanelAutoHide = false,
            expanded = props.expanded,
            showAutoHideItem = false,
            onOpen = props.onOpen,
            onExpandedChange = props.onExpandedChange,
            onSwitchWithPrevious = props.onSwitchWithPrevious,
            onSwitchWithNext = props.onSwitchWithNext,
            onClose = props.onClose,
            onControlPanelPlacementSelected = props.onControlPanelPlacementSelected,
            onControlPanelAutoHideSelected = {},
            onToggleMoveResizeMode = props.onToggleMoveResizeMode,
        ),
    )
}
