/*
 * Draws one day of a reading-plan schedule: a header row with the day's date, its style label, a
 * completion toggle and an overflow menu, then one row per scheduled item. The composable holds no
 * state of its own. The caller owns whether the menu is open through menuExpanded and
 * onMenuExpandedChange, and every tap is sent back through a callback. The showingProgress flag
 * changes two things: whether each item row shows a completion checkbox, and which label and icon
 * the first menu entry uses. The day's completed and skip flags only pick text and tint here;
 * changing them is left to the callbacks.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogOpeningPlaceholder
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_back
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.bookmarks_action_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_apply
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_deactivate
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_overwrite
import ua.fenvovan.mp.shared.generated.resources.reading_plans_create_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_deactivate_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_edit_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_overwrite_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date_clear_progress_body
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date_clear_progress_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_screen_title
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import kotlin.math.round
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.StepperSquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_abbreviation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_chapters
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_forced
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_unsuitable
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_description
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_duration
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_stats
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_blank
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_invalid
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_taken
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_description_blank
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_duration
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_insufficient_verses
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_no_chapters
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_save_failed
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_active_empty
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_empty
import ua.fenvovan.mp.shared.generated.resources.reading_plans_download_more
import ua.fenvovan.mp.shared.generated.resources.reading_plans_show_active_only
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.state.ToggleableState
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_mark_as_skipped
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_unmark_skipped
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_advancing_lagging
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_advancing_lagging_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_auto_next
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_auto_next_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_tracking
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_tracking_explanation
import androidx.compose.foundation.layout.size
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.shared.generated.resources.dialog_actions_menu_cd
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_download_more
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_edit
import androidx.compose.foundation.layout.ColumnScope
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_start_label
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_repetitions
import ua.fenvovan.mp.shared.generated.resources.reading_plans_duration_days
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import ua.fenvovan.mp.shared.generated.resources.download_more
import ua.fenvovan.mp.shared.generated.resources.edit_reading_plan
import ua.fenvovan.mp.shared.generated.resources.remove

// Losing versions moved out of ReadingPlansScreen.kt: nothing calls them, and they are written
// against other versions of the types they use.

@Composable
fun ScheduleDayRow(
    row: ReadingPlansScheduleDayRow,
    isToday: Boolean,
    showingProgress: Boolean,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onItemClick: (ReadingPlansScheduleItem) -> Unit,
    onItemCompletedChange: (ReadingPlansScheduleItemRow, Boolean) -> Unit,
    onDayCheckClick: () -> Unit,
    onDaySkipToggle: () -> Unit,
    onRemoveMark: () -> Unit,
    onMakeToday: () -> Unit,
) {
    // Horizontal inset shared by the header row and the item rows. Item rows add itemIndent on top
    // of it, so items sit further in than the date above them.
    val windowMargin = UiDimensions.spaceMd
    // Extra start inset for item rows only. For instance, if spaceMd were 12.dp and spaceLg 16.dp,
    // item content would start 28.dp from the left edge, while the date would start 12.dp in.
    val itemIndent = UiDimensions.spaceLg
    // Applied only when a checkbox comes before the reference text. Without a checkbox, the text
    // starts at the item indent with no gap.
    val checkboxToTextGap = UiDimensions.spaceSm
    // Children stack in a fixed order, the header first and then the items in the order of
    // row.items. An empty items list leaves just the header.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Date + style badge row
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = windowMargin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all width left over after the style label and the two buttons are
            // measured. This pushes those to the end of the row, and a long date is squeezed
            // instead of them.
            Text(
                text = row.dateLabel,
                style = MaterialTheme.typography.titleSmall,
                color = interfaceStyleColors().foreground,
                modifier = Modifier.weight(1f),
            )
            // Uses the linkToUnfinished colour, which is also the tint of the toggle when the day
            // is not completed, so the badge and an open day read alike.
            Text(
                text = row.styleLabel,
                style = MaterialTheme.typography.bodySmall,
                color = interfaceStyleColors().linkToUnfinished,
            )
            // Keeps the style label from touching the icon buttons that follow.
            Spacer(Modifier.width(UiDimensions.spaceXs))
            // Day complete/incomplete toggle
            Box {
                // Each tooltip remembers its own state at its place in the composition, so
                // hovering or long-pressing one button never shows the other's tooltip. The text
                // is worked out from row.isCompleted on every recomposition and so always names
                // the action a tap would take.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                    tooltip = {
                        PlainTooltip { Text(if (row.isCompleted) "Mark day as incomplete" else "Mark day as complete") }
                    },
                    state = rememberTooltipState(),
                ) {
                    // The tap is passed on as it is. Flipping the day's completion, and any
                    // checking of whether it can be flipped, happens in onDayCheckClick, and the
                    // new state only appears once the caller passes in a row with a different
                    // isCompleted.
                    IconButton(onClick = onDayCheckClick) {
                        // The same icon is drawn in both states, so completion shows through the
                        // tint alone: the major colour when completed, linkToUnfinished otherwise.
                        // The content description changes along with it for accessibility
                        // services.
                        AppIcon(
                            icons.material.uncompletedDay,
                            contentDescription = if (row.isCompleted) "Uncomplete day" else "Complete day",
                            tint = if (row.isCompleted) interfaceStyleColors().major else interfaceStyleColors().linkToUnfinished,
                        )
                    }
                }
            }
            // Overflow menu
            Box {
                // The surrounding Box is the anchor for the DropdownMenu below. A DropdownMenu
                // positions itself against its parent layout, so the menu opens at this button
                // instead of at the start of the row.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                    tooltip = { PlainTooltip { Text("More options") } },
                    state = rememberTooltipState(),
                ) {
                    // Only asks the caller to open the menu. The menu becomes visible once
                    // menuExpanded comes back as true.
                    IconButton(onClick = { onMenuExpandedChange(true) }) {
                        AppIcon(icons.material.moreVert, contentDescription = "More options")
                    }
                }
                // Only onDismissRequest sets the menu back to closed. None of the three item
                // clicks calls onMenuExpandedChange(false), so the menu stays open after an action
                // unless the caller changes menuExpanded itself.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { onMenuExpandedChange(false) },
                ) {
                    // The label and the trailing icon switch on showingProgress. Both versions
                    // call onRemoveMark, so the caller's callback decides what a tap does in each
                    // mode.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text =
                                    if (showingProgress) {
                                        "Remove mark"
                                    } else {
                                        "Mark for reading"
                                    },
                            )
                        },
                        onClick = onRemoveMark,
                        trailingIcon = {
                            AppIcon(
                                if (showingProgress) icons.material.remove else icons.material.bookmarkAdd,
                                contentDescription = null,
                            )
                        },
                    )
                    // The label reads row.isMarkedToSkip to show the opposite action. The single
                    // toggle callback gets no argument, so it must work out the current skip state
                    // itself.
                    DropdownMenuItem(
                        text = { Text(if (row.isMarkedToSkip) "Cancel skip" else "Mark to skip") },
                        onClick = onDaySkipToggle,
                        trailingIcon = {
                            AppIcon(icons.material.skip, contentDescription = null)
                        },
                    )
                    // The date label is placed straight into the menu text. Which date becomes
                    // "today" depends on what onMakeToday captures, since the callback gets no
                    // argument.
                    DropdownMenuItem(
                        text = { Text("Set ${row.dateLabel} as today") },
                        onClick = onMakeToday,
                        trailingIcon = {
                            AppIcon(icons.material.todayDate, contentDescription = null)
                        },
                    )
                }
            }
        }
        // Item rows
        row.items.forEach { ir ->
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
                        .clickable { onItemClick(ir.item) }
                        .padding(start = windowMargin + itemIndent, end = windowMargin, top = UiDimensions.spaceXs, bottom = UiDimensions.spaceXs),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The enclosing Box covers the full width and is clickable, so a tap anywhere in
                // the item row, padding included, calls onItemClick with the underlying ir.item.
                // The IntrinsicSize.Min height and the minimum height keep short rows at a
                // tappable size while still letting wrapped references grow.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Checkboxes appear only while progress is shown. Without them the row is just
                    // the reference text, and taps only open the item.
                    if (showingProgress) {
                        // The checkbox handles its own taps, so tapping it changes completion and
                        // does not trigger the row's onItemClick. Unlike the row click, it passes
                        // the whole row wrapper ir together with the requested value, not just
                        // ir.item. The checked state follows ir.completed from the caller, so it
                        // only changes after the caller supplies updated rows.
                        Checkbox(
                            checked = ir.completed,
                            onCheckedChange = { checked -> onItemCompletedChange(ir, checked) },
                        )
                    }
                    // The start padding depends on the same showingProgress flag as the checkbox,
                    // so the gap is only there when something sits in front of the text.
                    Text(
                        text = ir.referenceLabel,
                        color = interfaceStyleColors().foreground,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = if (showingProgress) checkboxToTextGap else 0.dp),
                    )
                }
            }
        }
    }
}
