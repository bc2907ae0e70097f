/*
 * Builds the Compose dialog where the user picks how workspace windows are laid out, plus a small
 * notice that offers to undo an automatic rearrangement. The popup keeps no state of its own: it
 * draws whatever arrangement, landscape, freeArrangement and showGrips it receives, and reports
 * each edit through a callback. Every flow-rule edit is sent as a copy of the current rules with
 * one field changed. Two private option lists feed the radio groups, and CountSwitchRow pairs a
 * switch with a stepper for the two numeric rules. ArrangementUndoNotice starts a timer when it
 * appears and reports the timeout itself.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.common.ui.style.windowUnderTitleMarginDp
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceTypeGrouping
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.reset
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_columns_by_type
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_first_column_max
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_first_row_max
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_free
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_free_details
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_fewer_cd
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_more_cd
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_rearranged
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_rows_by_type
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_show_grips
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_show_grips_ancillary
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_stacked
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_stacked_columns_details
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_side_by_side
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_side_by_side_rows_details
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_type_bible_apart
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_type_each_apart
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_type_mixed
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_landscape_orientation
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_portrait_orientation
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_window_arrangement
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_wrap_columns
import ua.fenvovan.mp.shared.generated.resources.window_arrangement_wrap_rows

/**
 * The list order is the order of the layout radio rows, and each entry pairs a mode with its title
 * and detail string resources.
 */
private val WindowArrangementModes = listOf(
    WindowArrangementMode(
        mode = WorkspaceLayoutMode.SIDE_BY_SIDE,
        title = Res.string.window_arrangement_side_by_side,
        details = Res.string.window_arrangement_side_by_side_rows_details
    ),
    WindowArrangementMode(
        mode = WorkspaceLayoutMode.STACKED,
        title = Res.string.window_arrangement_stacked,
        details = Res.string.window_arrangement_stacked_columns_details
    )
)

/**
 * The pairs are destructured into mode and label when the grouping radio rows are built, so the
 * list order is also their display order.
 */
private val TypeGroupingOptions = listOf(
    WorkspaceTypeGrouping.MIXED to Res.string.window_arrangement_type_mixed,
    WorkspaceTypeGrouping.BIBLE_APART to Res.string.window_arrangement_type_bible_apart,
    WorkspaceTypeGrouping.EACH_TYPE_APART to Res.string.window_arrangement_type_each_apart
)

/**
 * The caller owns all values and must feed the results of the callbacks back in, or the controls
 * will not move.
 */
@Composable
fun WindowArrangementPopup(
    arrangement: WorkspaceArrangement,
    landscape: Boolean,
    freeArrangement: Boolean,
    showGrips: Boolean,
    onPreviewStarted: () -> Unit,
    onLayoutSelected: (WorkspaceLayoutMode) -> Unit,
    onFlowRulesChanged: (WorkspaceFlowRules) -> Unit,
    onFreeArrangementChanged: (Boolean) -> Unit,
    onShowGripsChanged: (Boolean) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on Unit, this calls onPreviewStarted once each time the popup enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { onPreviewStarted() }
    val colors = interfaceStyleColors()
    // SIDE_BY_SIDE picks the row wording for the labels below, and any other mode picks the column
    // wording. The same rules object backs both modes.
    val rowsMode = arrangement.mode == WorkspaceLayoutMode.SIDE_BY_SIDE
    val rules = arrangement.rules
    // Tapping outside and the close icon both lead to the same onDismiss.
    StandardDialog(onDismissRequest = onDismiss) {
        // The Box lets the close icon sit over the top end corner of the scrolling column, instead
        // of taking a line of its own.
        Box {
            // The content scrolls, so every option stays reachable when the dialog is shorter than
            // its content.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = windowMarginDp(),
                        top = windowUnderTitleMarginDp(),
                        end = windowMarginDp()
                    )
            ) {
                // The end padding, equal to the icon button size, keeps the title text from
                // running under the close icon.
                StandardDialogTitle(
                    text = stringResource(Res.string.workspace_menu_window_arrangement),
                    modifier = Modifier.fillMaxWidth().padding(end = UiDimensions.iconButtonSize),
                    false
                )
                // The heading shows which orientation is being edited, based on the landscape
                // flag.
                Text(
                    text = stringResource(
                        if (landscape) Res.string.workspace_menu_landscape_orientation
                        else Res.string.workspace_menu_portrait_orientation
                    ),
                    modifier = Modifier.padding(bottom = UiDimensions.spaceMd),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold
                )
                // selectableGroup marks the two mode rows as one radio group for accessibility
                // services.
                Column(modifier = Modifier.selectableGroup()) {
                    WindowArrangementModes.forEach { option ->
                        WindowArrangementModeRow(
                            option = option,
                            selected = option.mode == arrangement.mode,
                            onClick = remember(onLayoutSelected, option) {
                                { onLayoutSelected(option.mode) }
                            }
                        )
                    }
                }
                // These rules are indented under the mode choice and only change their wording
                // when the mode changes.
                Column(modifier = Modifier.padding(start = UiDimensions.spaceXl)) {
                    // Wrapping can be set from 2 to 9 windows per line. For example, at 2 the
                    // decrement button is disabled.
                    CountSwitchRow(
                        label = stringResource(
                            if (rowsMode) Res.string.window_arrangement_wrap_rows
                            else Res.string.window_arrangement_wrap_columns
                        ),
                        checked = rules.wrapEnabled,
                        count = rules.wrapAfter,
                        minCount = 2,
                        maxCount = 9,
                        onCheckedChange = remember(onFlowRulesChanged, rules) {
                            { enabled -> onFlowRulesChanged(rules.copy(wrapEnabled = enabled)) }
                        },
                        onCountChange = remember(onFlowRulesChanged, rules) {
                            { count -> onFlowRulesChanged(rules.copy(wrapAfter = count)) }
                        }
                    )
                    // The first-line cap can never be raised past the wrap count while wrapping is
                    // on. For example, with wrapAfter at 4 the stepper stops at 4. A count already
                    // above the cap is shown as it is, and only decrement is available.
                    CountSwitchRow(
                        label = stringResource(
                            if (rowsMode) Res.string.window_arrangement_first_row_max
                            else Res.string.window_arrangement_first_column_max
                        ),
                        checked = rules.firstLineMaxEnabled,
                        count = rules.firstLineMax,
                        minCount = 1,
                        maxCount = if (rules.wrapEnabled) rules.wrapAfter else 9,
                        onCheckedChange = remember(onFlowRulesChanged, rules) {
                            { enabled -> onFlowRulesChanged(rules.copy(firstLineMaxEnabled = enabled)) }
                        },
                        onCountChange = remember(onFlowRulesChanged, rules) {
                            { count -> onFlowRulesChanged(rules.copy(firstLineMax = count)) }
                        }
                    )
                    // The heading text follows rowsMode, like the wrap labels above.
                    Text(
                        text = stringResource(
                            if (rowsMode) Res.string.window_arrangement_rows_by_type
                            else Res.string.window_arrangement_columns_by_type
                        ),
                        modifier = Modifier.padding(top = UiDimensions.spaceLg),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Column(modifier = Modifier.selectableGroup()) {
                        // Each option rebuilds its click lambda when rules or its own mode
                        // changes, so the copy always starts from the current rules.
                        TypeGroupingOptions.forEach { (mode, titleResource) ->
                            SettingsRadioRow(
                                selected = rules.typeGrouping == mode,
                                label = stringResource(titleResource),
                                onClick = remember(onFlowRulesChanged, rules, mode) {
                                    { onFlowRulesChanged(rules.copy(typeGrouping = mode)) }
                                },
                                textStyle = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                // The grips switch is disabled while free arrangement is on, but it still shows
                // its stored value.
                SettingsSwitchRow(
                    checked = showGrips,
                    label = stringResource(Res.string.window_arrangement_show_grips),
                    explanation = stringResource(Res.string.window_arrangement_show_grips_ancillary),
                    enabled = !freeArrangement,
                    onCheckedChange = onShowGripsChanged,
                    textStyle = MaterialTheme.typography.bodyMedium
                )
                // This switch decides whether the grips switch above can be changed.
                SettingsSwitchRow(
                    checked = freeArrangement,
                    label = stringResource(Res.string.window_arrangement_free),
                    explanation = stringResource(Res.string.window_arrangement_free_details),
                    onCheckedChange = onFreeArrangementChanged,
                    textStyle = MaterialTheme.typography.bodyMedium
                )
                // Reset only calls onReset, and the caller supplies the new values. Align End
                // pushes the button to the right edge of the column.
                SecondaryActionButton(
                    onClick = onReset,
                    modifier = Modifier.align(Alignment.End).padding(top = UiDimensions.spaceMd)
                ) {
                    Text(stringResource(Res.string.reset))
                }
            }
            // Drawn after the column, so it sits on top of the scrolling content at the top end.
            TaskDialogCloseIconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd),
                tint = colors.foreground
            )
        }
    }
}

/**
 * A radio row with two lines of text: the mode title, then smaller detail text in the ancillary
 * color.
 */
@Composable
private fun WindowArrangementModeRow(
    option: WindowArrangementMode,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = interfaceStyleColors()
    SettingsRadioRow(
        selected = selected,
        contentPadding = PaddingValues(vertical = UiDimensions.spaceSm),
        onClick = onClick
    ) {
        Column {
            Text(
                text = stringResource(option.title),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = stringResource(option.details),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The stepper sends count minus 1 or count plus 1 and relies on the caller to write it back. Its
 * bounds come from canDecrement and canIncrement. For example, with min 2, max 9 and count 9, only
 * decrement is enabled, and only while the switch is on.
 */
@Composable
private fun CountSwitchRow(
    label: String,
    checked: Boolean,
    count: Int,
    minCount: Int,
    maxCount: Int,
    onCheckedChange: (Boolean) -> Unit,
    onCountChange: (Int) -> Unit
) {
    // The switch row takes weight 1f, so it fills the spare width and pushes the stepper to the
    // end of the line.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SettingsSwitchRow(
            checked = checked,
            label = label,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodyMedium
        )
        // The stepper stays visible while the switch is off, but cannot change the count.
        StepperValueControls(
            valueText = count.toString(),
            canDecrement = checked && count > minCount,
            canIncrement = checked && count < maxCount,
            onDecrement = remember(count, onCountChange) { { onCountChange(count - 1) } },
            onIncrement = remember(count, onCountChange) { { onCountChange(count + 1) } },
            valueColor = interfaceStyleColors().run { if (checked) foreground else ancillaryText },
            decrementContentDescription = stringResource(Res.string.window_arrangement_fewer_cd),
            incrementContentDescription = stringResource(Res.string.window_arrangement_more_cd),
            modifier = Modifier.padding(start = UiDimensions.spaceSm)
        )
    }
}

/**
 * The notice stays for five seconds before it reports the timeout.
 */
private const val ArrangementUndoNoticeDurationMillis = 5000L

/**
 * The notice does not hide itself. The caller decides what undo and timeout do, and when to remove
 * the notice.
 */
@Composable
fun ArrangementUndoNotice(
    onUndo: () -> Unit,
    onTimeout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The notice reports its own timeout after a fixed delay.
    LaunchedEffect(Unit) {
        // If the notice leaves composition before the delay ends, the coroutine is cancelled and
        // onTimeout is never called.
        delay(ArrangementUndoNoticeDurationMillis)
        onTimeout()
    }
    val colors = interfaceStyleColors()
    // The same shape is used for both the shadow and the background, so the panel corners and its
    // shadow line up.
    val shape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
    // Modifier order matters here. The first padding is an outer margin outside the shadow, and
    // the last padding is inner spacing inside the background.
    Row(
        modifier = modifier
            .padding(UiDimensions.spaceXl)
            .shadow(elevation = UiDimensions.dialogElevation, shape = shape)
            .background(colors.panelBackground, shape)
            .padding(start = UiDimensions.spaceXl, end = UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(Res.string.window_arrangement_rearranged),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium
        )
        // Pressing this calls onUndo but does not stop the timer, so onTimeout still follows
        // unless the caller removes the notice first.
        SecondaryActionButton(onClick = onUndo) { Text(stringResource(Res.string.cancel)) }
    }
}
