/*
 * Adapts the note window's menu props into the shared window-type menu button. Most fields and
 * callbacks pass through unchanged, while the auto-hide options are switched off.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.feature.bible.window.WindowTypeMenuButton
import ua.fenvovan.mp.feature.bible.window.WindowTypeMenuProps

@Composable
fun NoteWindowTypeMenuButton(props: NoteWindowTypeMenuProps) {
    // A remembered no-op keeps the same lambda instance across recompositions, so the auto-hide
    // callback passed below keeps its identity each time.
    val noOp = remember<(Boolean) -> Unit> { {} }
    // Auto-hide is pinned to false and its menu item is hidden; every other value comes straight
    // from props.
    WindowTypeMenuButton(
        props = WindowTypeMenuProps(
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
            onControlPanelAutoHideSelected = noOp,
            onToggleMoveResizeMode = props.onToggleMoveResizeMode
        )
    )
}
