/*
 * Renders a window header's type icon as a gesture-aware button that opens a dropdown of window
 * actions: close, swap with a neighbouring window, move the control panel to the other side,
 * toggle its auto-hide, and enter move/resize mode. WindowTypeMenuButton works out the opposite
 * panel placement and the inverted auto-hide flag from its props, then hands callbacks to
 * WindowHeaderIconButton and InterfaceDropdownMenu. The menu's open state is not held here; it is
 * read from props.expanded and changed only through props.onExpandedChange, so the caller owns it.
 * Each menu action collapses the menu before it runs its own callback.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LocalTipOnLongTouch
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.tipOnLongTouchAccessibilityAction
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_window_type_and_control
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_auto_hide
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_close
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_keep_visible
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_move_control_to_bottom
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_move_control_to_top
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_resize_move
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_switch_with_next
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_switch_with_previous

/**
 * Render the window type icon button together with its dropdown menu of window actions.
 *
 * The menu offers moving the control panel to the opposite side and, when shown,
 * toggling its auto-hide mode.
 *
 * @param props Window-specific state and callbacks used by the button and its menu.
 */
@Composable
fun WindowTypeMenuButton(
    props: WindowTypeMenuProps
) {
    // Any placement other than TOP maps to TOP, so the target is always the opposite side. For
    // example, BOTTOM gives TOP and TOP gives BOTTOM.
    val targetControlPanelPlacement = if (props.controlPanelPlacement == ControlPanelPlacement.TOP) {
        ControlPanelPlacement.BOTTOM
    } else {
        ControlPanelPlacement.TOP
    }
    // The menu offers the opposite of the current mode. If the panel auto-hides now (true), the
    // target is false and the item is labelled with the keep-visible string.
    val targetControlPanelAutoHide = !props.controlPanelAutoHide
    // The title names where the panel will go, not where it is now, because it is built from the
    // target placement.
    val controlPanelOppositeTitle = stringResource(
        when (targetControlPanelPlacement) {
            ControlPanelPlacement.TOP -> Res.string.workspace_window_menu_move_control_to_top
            ControlPanelPlacement.BOTTOM -> Res.string.workspace_window_menu_move_control_to_bottom
        }
    )
    val controlAutoHideTitle = stringResource(
        if (targetControlPanelAutoHide) {
            Res.string.workspace_window_menu_auto_hide
        } else {
            Res.string.workspace_window_menu_keep_visible
        }
    )
    // The button and its dropdown share this full-height box.
    Box(
        modifier = Modifier.fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // A single click calls onOpen and then expands the menu. A double click calls onOpen,
        // forces the menu shut and then closes the window. Each lambda is remembered with props as
        // its key, so it is rebuilt whenever props changes by equality and keeps capturing the
        // current callbacks.
        WindowHeaderIconButton(
            imageVector = props.imageVector,
            contentDescription = props.contentDescription,
            color = windowControlStyleColors().secondaryActionForeground,
            onClick = remember(props) {
                {
                    props.onOpen()
                    props.onExpandedChange(true)
                }
            },
            onLongClick = props.onToggleMoveResizeMode,
            onDoubleClick = remember(props) {
                {
                    props.onOpen()
                    props.onExpandedChange(false)
                    props.onClose()
                }
            },
            longPressText = props.onToggleMoveResizeMode?.let {
                stringResource(
                    Res.string.tip_long_touch_action,
                    stringResource(Res.string.workspace_window_menu_resize_move)
                )
            },
            tooltip = stringResource(Res.string.tip_window_type_and_control),
        )
        // Visibility comes straight from props.expanded. The anchor side follows the current panel
        // placement, and dismissing the menu reports false through onExpandedChange.
        InterfaceDropdownMenu(
            expanded = props.expanded,
            onDismissRequest = remember(props) {
                {
                    props.onExpandedChange(false)
                }
            },
            anchorPosition = props.controlPanelPlacement.dropdownAnchorPosition(),
        ) {
            // Close is the only item shown unconditionally apart from the placement item. The
            // swap, auto-hide and move/resize items depend on flags or a non-null callback.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.workspace_window_menu_close)) },
                onClick = remember(props) {
                    {
                        props.onExpandedChange(false)
                        props.onClose()
                    }
                },
            )
            // Swapping with the previous window is offered only when props allows it. The
            // next-window item below follows the same rule.
            if (props.canSwitchWithPrevious) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.workspace_window_menu_switch_with_previous)) },
                    onClick = remember(props) {
                        {
                            props.onExpandedChange(false)
                            props.onSwitchWithPrevious()
                        }
                    },
                )
            }
            if (props.canSwitchWithNext) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.workspace_window_menu_switch_with_next)) },
                    onClick = remember(props) {
                        {
                            props.onExpandedChange(false)
                            props.onSwitchWithNext()
                        }
                    },
                )
            }
            // The click lambda is also keyed on the target placement, so it passes the side that
            // is opposite at the time of the click.
            InterfaceDropdownMenuItem(
                text = { Text(controlPanelOppositeTitle) },
                onClick = remember(props, targetControlPanelPlacement) {
                    {
                        props.onExpandedChange(false)
                        props.onControlPanelPlacementSelected(targetControlPanelPlacement)
                    }
                },
            )
            // The auto-hide item is optional, but when it is shown its label and value both come
            // from targetControlPanelAutoHide.
            if (props.showAutoHideItem) {
                InterfaceDropdownMenuItem(
                    text = { Text(controlAutoHideTitle) },
                    onClick = remember(props, targetControlPanelAutoHide) {
                        {
                            props.onExpandedChange(false)
                            props.onControlPanelAutoHideSelected(targetControlPanelAutoHide)
                        }
                    },
                )
            }
            // This item runs the same callback as a long click on the button, so move/resize mode
            // can also be reached from the menu.
            if (props.onToggleMoveResizeMode != null) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.workspace_window_menu_resize_move)) },
                    onClick = remember(props) {
                        {
                            props.onExpandedChange(false)
                            props.onToggleMoveResizeMode.invoke()
                        }
                    },
                )
            }
        }
    }
}

/**
 * Render a dense icon button used inside the window header.
 */
@Composable
fun WindowHeaderIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    color: Color,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    longPressText: String? = null,
    tooltip: String? = contentDescription,
) {
    // This flag decides whether a long press shows a tip or runs onLongClick. It is also passed to
    // the accessibility action below.
    val tipOnLongTouch = LocalTipOnLongTouch.current
    WindowControlTooltipBox(
        text = tooltip.orEmpty(),
        longPressText = longPressText,
    ) {
        // The corner radius comes from UiDimensions, and the clip keeps the button's content
        // inside the rounded shape.
        val iconShape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
        // The button takes the shared window-control width and the full header height. Its
        // accessibility action gets the tip flag, the long-press text and the long-click callback.
        val buttonModifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(iconShape)
            .tipOnLongTouchAccessibilityAction(tipOnLongTouch, longPressText, onLongClick)
        // When tips are shown on long touch, the long press only consumes the gesture
        val resolvedOnLongClick = if (tipOnLongTouch) remember { {} } else onLongClick
        // With tips on long touch enabled, resolvedOnLongClick is a no-op and never null, so the
        // custom gesture path is used even when onLongClick is null. The combined-clickable path,
        // which handles only click and double click, is taken only when tips are off and no long
        // click is given.
        val iconModifier = if (resolvedOnLongClick != null) {
            buttonModifier.nonFocusable().windowHeaderIconGestures(
                onClick = onClick,
                onDoubleClick = onDoubleClick,
                onLongClick = resolvedOnLongClick,
            )
        } else {
            buttonModifier.nonFocusableCombinedClickable(
                onClick = onClick,
                onDoubleClick = onDoubleClick,
            )
        }
        Box(
            modifier = iconModifier,
            contentAlignment = Alignment.Center
        ) {
            // The icon size is scaled with the interface setting, and the tint is the colour
            // passed in by the caller.
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = Modifier.size(
                    scaledByInterface(UiDimensions.windowHeaderIconSize)
                ),
                tint = color,
            )
        }
    }
}
