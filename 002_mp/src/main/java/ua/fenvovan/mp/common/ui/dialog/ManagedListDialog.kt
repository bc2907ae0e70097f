/*
 * Provides the building blocks of a dialog that manages a list of items: a rule for enabling
 * confirm, tinted add, edit and delete icon buttons, a header row, a gesture modifier for rows,
 * and the row composable itself. None of these functions stores selection state; the caller passes
 * selectionMode, counts and selected flags in and gets events back through callbacks. The header
 * switches between a normal layout and a selection-mode layout and animates its colors between the
 * two. A row's gesture modifier turns taps and long presses into apply-selection, toggle or
 * enter-selection callbacks, and ManagedListItem draws the resulting selected states.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalSelectionModeChrome
import ua.fenvovan.mp.common.ui.style.SelectionModeChrome
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogBackHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.common.ui.style.selectionModeChrome
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_action_apply
import ua.fenvovan.mp.shared.generated.resources.dialog_action_delete
import ua.fenvovan.mp.shared.generated.resources.dialog_action_edit
import ua.fenvovan.mp.shared.generated.resources.dialog_action_new
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd

/**
 * Duration in milliseconds of the header's background and content color animation when selection
 * mode turns on or off.
 */
private const val ManagedListSelectionModeTransitionMs = 220

/**
 * With allowMultiApply any count of one or more enables confirm, otherwise exactly one is
 * required. For example, a count of 3 gives true with multi-apply and false without it, and a
 * count of 0 gives false either way.
 */
fun managedListConfirmEnabled(
    selectedCount: Int,
    allowMultiApply: Boolean,
): Boolean = if (allowMultiApply) selectedCount >= 1 else selectedCount == 1

/**
 * When disabled, the tint argument is ignored and the icon uses ancillaryText so it reads as
 * inactive, whatever tint the caller passed; the edit and delete buttons below follow the same
 * rule.
 */
@Composable
fun TaskDialogAddIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = stringResource(Res.string.dialog_action_new),
    tint: Color = selectionModeAwareContentColor(),
) {
    val colors = interfaceStyleColors()
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.add,
        contentDescription = contentDescription,
        modifier = modifier,
        enabled = enabled,
        tint = if (enabled) tint else colors.ancillaryText,
    )
}

/**
 * Same enabled and tint handling as the add button, with the edit icon and description.
 */
@Composable
fun TaskDialogEditIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = stringResource(Res.string.dialog_action_edit),
    tint: Color = selectionModeAwareContentColor(),
) {
    val colors = interfaceStyleColors()
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.edit,
        contentDescription = contentDescription,
        modifier = modifier,
        enabled = enabled,
        tint = if (enabled) tint else colors.ancillaryText,
    )
}

/**
 * Same enabled and tint handling as the add button, with the delete icon and description.
 */
@Composable
fun TaskDialogDeleteIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = stringResource(Res.string.dialog_action_delete),
    tint: Color = selectionModeAwareContentColor(),
) {
    val colors = interfaceStyleColors()
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.delete,
        contentDescription = contentDescription,
        modifier = modifier,
        enabled = enabled,
        tint = if (enabled) tint else colors.ancillaryText,
    )
}

/**
 * Header for compound task dialogs with managed list: [BACK] title…[ADD][EDIT][DELETE][OVERFLOW][CLOSE][CONFIRM] / selection-mode chrome.
 */
@Composable
fun TaskDialogManagedListHeader(
    title: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    confirmEnabled: Boolean = true,
    selectionMode: Boolean = false,
    onExitSelection: (() -> Unit)? = null,
    selectionCount: Int? = null,
    onAdd: (() -> Unit)? = null,
    addEnabled: Boolean = true,
    addContentDescription: String? = stringResource(Res.string.dialog_action_new),
    editVisible: Boolean = false,
    onEdit: (() -> Unit)? = null,
    editContentDescription: String? = stringResource(Res.string.dialog_action_edit),
    deleteVisible: Boolean = false,
    onDelete: (() -> Unit)? = null,
    deleteContentDescription: String? = stringResource(Res.string.dialog_action_delete),
    overflowActions: List<DialogOverflowAction> = emptyList(),
    onOverflowAction: ((String) -> Unit)? = {},
    confirmContentDescription: String? = stringResource(Res.string.dialog_ok_cd),
    confirmTooltip: String? = stringResource(Res.string.dialog_action_apply),
    cancelContentDescription: String? = stringResource(Res.string.dialog_cancel_cd),
    exitSelectionContentDescription: String? = stringResource(Res.string.dialog_exit_selection_cd),
) {
    val colors = interfaceStyleColors()
    // Target colors for selection mode; the header fades between these and the normal colors.
    val selectionChrome = colors.selectionModeChrome()
    // One shared spec so background and content colors animate in step over the same duration and
    // easing.
    val chromeAnimationSpec =
        tween<Color>(
            durationMillis = ManagedListSelectionModeTransitionMs,
            easing = FastOutSlowInEasing,
        )
    // Turning selection mode off animates back to Transparent, so the header shows whatever is
    // behind it.
    val animatedHeaderBackground by animateColorAsState(
        targetValue = if (selectionMode) selectionChrome.background else Color.Transparent,
        animationSpec = chromeAnimationSpec,
        label = "managedListSelectionBg",
    )
    // Content color used for the title, count and every icon tint below, so text and icons change
    // color together with the background.
    val animatedHeaderContent by animateColorAsState(
        targetValue = if (selectionMode) selectionChrome.foreground else colors.foreground,
        animationSpec = chromeAnimationSpec,
        label = "managedListSelectionFg",
    )
    // Packs the in-flight animated colors, not the final targets, so readers of the local see
    // every animation frame.
    val animatedSelectionChrome =
        SelectionModeChrome(
            background = animatedHeaderBackground,
            foreground = animatedHeaderContent,
        )
    // Descendants that read LocalSelectionModeChrome inside the header get the animated colors
    // instead of the static ones.
    CompositionLocalProvider(LocalSelectionModeChrome provides animatedSelectionChrome) {
        // The back button needs both selection mode and a callback; without a callback, selection
        // mode shows no way out from the header.
        val showExitSelection = selectionMode && onExitSelection != null
        // The row padding changes along with the back button's presence, so the title does not
        // shift by a fixed inset when the button appears.
        val headerPadding = if (showExitSelection) dialogBackHeaderPadding() else dialogTitleHeaderPadding()
        Row(
            modifier =
                modifier
                    .fillMaxWidth()
                    .background(animatedHeaderBackground)
                    .padding(headerPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fade-out runs at 110 ms while the shrink runs at 220 ms, so the icon disappears
            // before its space finishes collapsing.
            AnimatedVisibility(
                visible = showExitSelection,
                enter =
                    fadeIn(animationSpec = tween(220)) +
                        expandHorizontally(
                            animationSpec = tween(220, easing = FastOutSlowInEasing),
                            expandFrom = Alignment.Start,
                        ),
                exit =
                    fadeOut(animationSpec = tween(110)) +
                        shrinkHorizontally(
                            animationSpec = tween(220, easing = FastOutSlowInEasing),
                            shrinkTowards = Alignment.Start,
                        ),
            ) {
                // The visibility flag already requires a non-null callback; this check lets Kotlin
                // smart-cast the nullable lambda inside the animated content.
                if (onExitSelection != null) {
                    TaskDialogBackIconButton(
                        onClick = onExitSelection,
                        modifier = Modifier.padding(end = UiDimensions.spaceMd),
                        contentDescription = exitSelectionContentDescription,
                        tint = animatedHeaderContent,
                    )
                }
            }
            // Weight 1 gives the title all width left over by the buttons and pushes them to the
            // end of the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f).dialogHeaderTitlePadding(showExitSelection),
                color = animatedHeaderContent,
                style = taskDialogTitleTextStyle(),
            )
            // The count appears only in selection mode, and only when the caller supplies one.
            if (selectionMode && selectionCount != null) {
                Text(
                    text = selectionCount.toString(),
                    modifier = Modifier.padding(end = UiDimensions.dialogHeaderTitleHorizontalInset),
                    color = animatedHeaderContent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Add is offered only outside selection mode, while edit and delete are offered only
            // inside it, so the two button sets never appear together.
            if (!selectionMode && onAdd != null) {
                TaskDialogAddIconButton(
                    onClick = onAdd,
                    enabled = addEnabled,
                    contentDescription = addContentDescription,
                    tint = animatedHeaderContent,
                )
            }
            // Edit needs three conditions: selection mode, the editVisible flag and a callback.
            if (selectionMode && editVisible && onEdit != null) {
                TaskDialogEditIconButton(
                    onClick = onEdit,
                    contentDescription = editContentDescription,
                    tint = animatedHeaderContent,
                )
            }
            if (selectionMode && deleteVisible && onDelete != null) {
                TaskDialogDeleteIconButton(
                    onClick = onDelete,
                    contentDescription = deleteContentDescription,
                    tint = animatedHeaderContent,
                )
            }
            // The menu is composed only if at least one action is visible. A null onOverflowAction
            // makes clicks do nothing, because the call is made with a safe call.
            if (overflowActions.any { it.visible }) {
                DialogActionsOverflowMenu(
                    actions = overflowActions,
                    onActionClick = { onOverflowAction?.invoke(it) },
                )
            }
            // Close and confirm are hidden during selection mode, so the dialog can be dismissed
            // or applied only after leaving selection mode.
            if (!selectionMode) {
                // The tooltip always comes from the cancel resource, while
                // cancelContentDescription sets only the accessibility text.
                TaskDialogCloseIconButton(
                    onClick = onCancel,
                    contentDescription = cancelContentDescription,
                    tooltip = stringResource(Res.string.dialog_cancel_cd),
                    tint = animatedHeaderContent,
                )
                TaskDialogConfirmIconButton(
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    contentDescription = confirmContentDescription,
                    tooltip = confirmTooltip,
                    tint = animatedHeaderContent,
                )
            }
        }
    }
}

/**
 * In normal mode a tap calls onSelectForApply and a long press calls onEnterSelection. In
 * selection mode both tap and long press call onToggleInSelection. A double tap calls onDoubleTap
 * in either mode, or does nothing when it is null.
 */
fun Modifier.managedListItemGestures(
    selectionMode: Boolean,
    onSelectForApply: () -> Unit,
    onToggleInSelection: () -> Unit,
    onEnterSelection: () -> Unit,
    onDoubleTap: (() -> Unit)? = null,
): Modifier =
    composed {
        // Latest callbacks and mode are read through states so the pointer handler is not restarted
        val selectForApply by rememberUpdatedState(onSelectForApply)
        val toggleInSelection by rememberUpdatedState(onToggleInSelection)
        val enterSelection by rememberUpdatedState(onEnterSelection)
        val doubleTap by rememberUpdatedState(onDoubleTap)
        // The mode is read at gesture time, so a long press that enters selection mode makes the
        // next tap toggle, even though the pointer block was started before the mode changed.
        val selectionModeState by rememberUpdatedState(selectionMode)
        // Remembered so the same source survives recomposition, which keeps the indication tied to
        // one stream of press events.
        val interactionSource = remember { MutableInteractionSource() }
        val indication = LocalIndication.current
        // Keyed on Unit, so the gesture detector is started once and never restarted; all changing
        // inputs come through the updated states above.
        indication(interactionSource, indication).pointerInput(Unit) {
            // Because onDoubleTap is always passed, the detector waits out the double-tap timeout
            // before it reports a single tap.
            detectTapGestures(
                onDoubleTap = { doubleTap?.invoke() },
                onTap = {
                    if (selectionModeState) toggleInSelection() else selectForApply()
                },
                onLongPress = {
                    if (selectionModeState) toggleInSelection() else enterSelection()
                },
                onPress = { offset ->
                    val press = PressInteraction.Press(offset)
                    interactionSource.emit(press)
                    if (tryAwaitRelease()) {
                        // A release that completes the gesture ends the press ripple normally.
                        interactionSource.emit(PressInteraction.Release(press))
                    } else {
                        // If the pointer is cancelled or moves away, a Cancel is emitted instead,
                        // so the indication does not stay in the pressed state.
                        interactionSource.emit(PressInteraction.Cancel(press))
                    }
                },
            )
        }
    }

/**
 * The two flags are independent. selectedForApply changes only the text colors, while
 * selectedInActionMode paints the whole row with the selection background.
 */
@Composable
fun ManagedListItem(
    title: String,
    selectedForApply: Boolean,
    selectedInActionMode: Boolean,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    val colors = interfaceStyleColors()
    val primaryTextColor =
        if (selectedForApply) {
            colors.selectionForeground
        } else {
            colors.foreground
        }
    val secondaryTextColor =
        if (selectedForApply) {
            // Derives the detail color from the selected foreground at 82% opacity, so the detail
            // stays readable on the selection colors but ranks below the title.
            colors.selectionForeground.copy(alpha = 0.82f)
        } else {
            colors.ancillaryText
        }
    // The minimum height keeps a row with a single line at least touch-target tall.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = UiDimensions.minimumTouchTargetSize)
                .then(
                    if (selectedInActionMode) {
                        Modifier.background(colors.selectionBackground)
                    } else {
                        Modifier
                    },
                ).padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is kept to one unwrapped line and ends with an ellipsis when it is too long.
        Text(
            text = title,
            color = primaryTextColor,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // A null, empty or whitespace-only detail is not drawn, so the row collapses to the title
        // alone with no extra spacing.
        if (!detail.isNullOrBlank()) {
            // The detail may wrap to two lines before it is cut off with an ellipsis.
            Text(
                text = detail,
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 2,
            )
        }
    }
}
