package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.destructiveActionColor
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_actions_menu_cd

/**
 * Inline overflow (three-dot) menu rendered in a dialog's title row. Hidden
 * ([DialogOverflowAction.visible]) and visually separated ([DialogOverflowAction.showDividerAbove])
 * actions are honored here, and the trigger is tinted via [selectionModeAwareContentColor].
 *
 * The whole menu is omitted when it would be empty (no visible actions and no
 * [trailingMenuContent]).
 *
 * [onActionClick] is keyed by [DialogOverflowAction.id] so call sites `when` over those ids. A
 * checkable action is rendered as a checkmark item; like any other action, clicking it closes the
 * menu.
 *
 * [menuContentDescription] labels the overflow trigger for screen readers. It defaults to the
 * localized dialog options menu label; pass `null` to leave it unannounced.
 *
 * [onExpandedChanged] is invoked with the menu's expanded state whenever it opens or closes.
 *
 * [trailingMenuContent] renders extra, host-specific menu items appended beneath the overflow
 * actions. They are emitted inside the menu's content scope.
 */
@Composable
fun DialogActionsOverflowMenu(
    actions: List<DialogOverflowAction>,
    onActionClick: (id: String) -> Unit,
    modifier: Modifier = Modifier,
    menuContentDescription: String? = stringResource(Res.string.dialog_actions_menu_cd),
    onExpandedChanged: (expanded: Boolean) -> Unit = {},
    trailingMenuContent: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val visibleActions = actions.filter { it.visible }
    // Hidden actions are dropped before the emptiness check. With nothing to show, neither the
    // trigger button nor its state is created.
    if (visibleActions.isEmpty() && trailingMenuContent == null) return

    // The expanded state lives only here. onExpandedChanged just reports changes to it and cannot
    // open or close the menu.
    var expanded by remember { mutableStateOf(false) }
    val actionTint = selectionModeAwareContentColor()

    Box(modifier = modifier) {
        SquareIconButton(
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = menuContentDescription,
            onClick = {
                expanded = true
                onExpandedChanged(true)
            },
            tint = actionTint,
        )
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                onExpandedChanged(false)
            },
        ) {
            // If any visible action has an icon, every non-checkable item gets a fixed-size
            // leading slot, even an empty one, so the labels line up. Checkable items never get a
            // leading slot.
            val reserveLeadingIcon = visibleActions.any { it.icon != null }
            visibleActions.forEach { action ->
                if (action.showDividerAbove) {
                    // This applies to any visible action, including the first, so a divider can
                    // appear at the top of the menu.
                    HorizontalDivider(color = interfaceStyleColors().separator)
                }
                // labelText takes precedence. Otherwise label must be non-null, or requireNotNull
                // throws during composition.
                val text: @Composable () -> Unit = {
                    val labelText = action.labelText ?: stringResource(requireNotNull(action.label))
                    val labelColor = if (action.isDestructive) destructiveActionColor() else actionTint
                    Text(text = labelText, color = labelColor)
                }
                // The menu closes and onExpandedChanged(false) fires before onActionClick, so the
                // host sees the menu closed by the time it handles the id.
                val onClick = {
                    expanded = false
                    onExpandedChanged(false)
                    onActionClick(action.id)
                }
                // Copied to a local so the nullable value smart-casts to Boolean. Null means an
                // ordinary action, and non-null means a checkmark item.
                val checked = action.checked
                if (checked != null) {
                    // Toggle action: shown with a checkmark.
                    InterfaceDropdownCheckableMenuItem(
                        text = text,
                        checked = checked,
                        onClick = onClick,
                        enabled = action.enabled,
                    )
                } else {
                    InterfaceDropdownMenuItem(
                        text = text,
                        onClick = onClick,
                        enabled = action.enabled,
                        leadingIcon = if (reserveLeadingIcon) {
                            {
                                // The slot has the icon's own size, so an action without an icon
                                // still takes up the same width.
                                Box(
                                    modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    action.icon?.let { icon ->
                                        Icon(
                                            imageVector = icon,
                                            contentDescription = null,
                                            modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                                            tint = if (action.isDestructive) destructiveActionColor() else actionTint,
                                        )
                                    }
                                }
                            }
                        } else null,
                    )
                }
            }
            // Host-supplied extras appended under the standard actions, emitted in this
            // ColumnScope.
            trailingMenuContent?.invoke(this)
        }
    }
}
