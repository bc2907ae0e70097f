/*
 * Stateless composable adapter that copies each field of BibleWindowTypeMenuProps into a
 * same-named WindowTypeMenuProps field and renders WindowTypeMenuButton with it. All drawing and
 * menu behaviour come from that shared button.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Composable

@Composable
fun BibleWindowTypeMenuButton(
    props: BibleWindowTypeMenuProps
) {
    // expanded and onExpandedChange pass straight through, so the menu's open state lives with
    // whoever supplies props; a fresh WindowTypeMenuProps is built on each recomposition.
    WindowTypeMenuButton(
        WindowTypeMenuProps(
            imageVector = props.imageVector,
            contentDescription = props.contentDescription,
            canSwitchWithPrevious = props.canSwitchWithPrevious,
            canSwitchWithNext = props.canSwitchWithNext,
            controlPanelPlacement = props.controlPanelPlacement,
            controlPanelAutoHide = props.controlPanelAutoHide,
            expanded = props.expanded,
            showAutoHideItem = props.showAutoHideItem,
            onOpen = props.onOpen,
            onExpandedChange = props.onExpandedChange,
            onSwitchWithPrevious = props.onSwitchWithPrevious,
            onSwitchWithNext = props.onSwitchWithNext,
            onClose = props.onClose,
            onControlPanelPlacementSelected = props.onControlPanelPlacementSelected,
            onControlPanelAutoHideSelected = props.onControlPanelAutoHideSelected,
            onToggleMoveResizeMode = props.onToggleMoveResizeMode,
        )
    )
}
