/*
 * Renders the dictionary window's type menu by copying each DictionaryWindowTypeMenuProps value
 * into a WindowTypeMenuProps and passing it to the shared WindowTypeMenuButton, so the menu's
 * actual behavior comes from that shared component.
 */
package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.feature.bible.window.WindowTypeMenuButton
import ua.fenvovan.mp.feature.bible.window.WindowTypeMenuProps

@Composable
fun DictionaryWindowTypeMenuButton(props: DictionaryWindowTypeMenuProps) {
    WindowTypeMenuButton(
        WindowTypeMenuProps(
            imageVector = props.imageVector,
            contentDescription = props.contentDescription,
            canSwitchWithPrevious = props.canSwitchWithPrevious,
            canSwitchWithNext = props.canSwitchWithNext,
            controlPanelPlacement = props.controlPanelPlacement,
            false,
            expanded = props.expanded,
            false,
            onOpen = props.onOpen,
            onExpandedChange = props.onExpandedChange,
            onSwitchWithPrevious = props.onSwitchWithPrevious,
            onSwitchWithNext = props.onSwitchWithNext,
            onClose = props.onClose,
            onControlPanelPlacementSelected = props.onControlPanelPlacementSelected,
            {},
            onToggleMoveResizeMode = props.onToggleMoveResizeMode,
        )
    )
}
