package ua.fenvovan.mp.feature.readingplan

import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.apply_button
import ua.fenvovan.mp.shared.generated.resources.reading_plans_duration_days
import ua.fenvovan.mp.shared.generated.resources.reading_plans_set_todays_date
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date
import ua.fenvovan.mp.shared.generated.resources.task_most
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_confirm_message
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_custom_confirm_message
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_overwrite
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_overwrite_message
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_decline
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.ui.state.ToggleableState
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem

// Height of the progress bar used when browsing reading plans.
private val BrowsePlanProgressBarHeight = 2.dp

/**
 * Draws one reading plan row with its title, plan details, active switch,
 * progress bar and day repetition stepper.
 */
@Composable
internal fun BrowsePlanRow(
    row: ReadingPlansBrowseRow,
    onClick: () -> Unit,
    onActiveChange: (Boolean) -> Unit,
    onPortionRepeatDaysChange: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(dialogListItemPadding()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes the remaining width, leaving the switch at its own size.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = row.summary.description.ifBlank { row.summary.abbreviation },
                    color = if (row.summary.isCustom) {
                        interfaceStyleColors().selectionForeground
                    } else {
                        interfaceStyleColors().foreground
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // Plan details wrap onto further lines when they do not fit the width.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    browsePlanRowDetails(row)
                }
            }
            SettingsSwitch(
                checked = row.active,
                onCheckedChange = onActiveChange,
            )
        }
        LinearProgressIndicator(
            progress = { row.progressFraction.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = UiDimensions.spaceXs)
                .height(BrowsePlanProgressBarHeight)
                // Keep a placeholder so inactive and active rows have the same height.
                .alpha(if (row.active) 1f else 0f),
        )
        Spacer(Modifier.height(UiDimensions.spaceSm))
        DayRepetitionsStepper(
            value = row.portionRepeatDays,
            onValueChange = onPortionRepeatDaysChange,
            stopClickPropagation = true,
        )
    }
}

/**
 * Schedule page for a single plan: header with the active switch, start-date editing, jump to
 * today, progress, repeat days, and the scrollable day list. Every change goes out through
 * onEvent.
 */
@Composable
 internal fun ScheduleStep(state: ReadingPlansState, onEvent: (ReadingPlansUiEvent) -> Unit) {
    // One list state is shared by the list, its scrollbar and the scroll-request effect.
    val listState = rememberLazyListState()
    val textMeasurer = rememberTextMeasurer()
    val dateFieldTextStyle = MaterialTheme.typography.bodyMedium
    val dateFieldContentPadding = PaddingValues(UiDimensions.spaceMd, UiDimensions.spaceSm)
    val dateFieldHeight = rememberCompactSearchFieldHeight(
        textStyle = dateFieldTextStyle,
        contentPadding = dateFieldContentPadding
    )
    val startDateLabel = stringResource(Res.string.reading_plans_start_date)
    val density = LocalDensity.current
    // The sample string has the character count of a yyyy-MM-dd date, so the field width follows
    // the current font instead of a fixed size.
    val sampleDateWidthPx = textMeasurer.measure(
        text = "0000-00-00",
        style = dateFieldTextStyle
    ).size.width
    val labelWidthPx = textMeasurer.measure(
        text = startDateLabel,
        style = MaterialTheme.typography.bodySmall
    ).size.width
    val startDateFieldWidth = with(density) { sampleDateWidthPx.toDp() }
    val labelWidth = with(density) { labelWidthPx.toDp() }
    // Fits an ISO date or the label, whichever is wider, plus the field padding.
    val compactDateFieldWidth =
        maxOf(startDateFieldWidth, labelWidth) + UiDimensions.spaceMd * 2 + UiDimensions.space2xl
    // Apply is enabled only when the trimmed draft is a valid ISO date that differs from the
    // committed one. Changes that only add or remove surrounding whitespace keep it disabled.
    val applyEnabled =
        IsoCalendarDates.isValid(state.scheduleStartDateDraft.trim()) &&
            state.scheduleStartDateDraft.trim() != state.scheduleStartDateCommitted
    // Keyed on the requested index, so this runs only when it changes. Null means nothing to do.
    // Reporting ScheduleScrollConsumed after the scroll lets the state clear the request, so the
    // same day index can be asked for again later.
    LaunchedEffect(state.scheduleScrollToDayIndex) {
        val target = state.scheduleScrollToDayIndex ?: return@LaunchedEffect
        listState.scrollToItem(target)
        onEvent(ReadingPlansUiEvent.ScheduleScrollConsumed)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(dialogListItemPadding(UiDimensions.spaceSm)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the abbreviation when the description is blank, and to an empty
                // string when both are missing.
                val scheduleDisplayLabel = state.scheduleDescription.ifBlank {
                    state.scheduleAbbreviation ?: ""
                }
                Text(
                    text = scheduleDisplayLabel,
                    color = interfaceStyleColors().foreground,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                // The duration line appears only when there is a non-empty abbreviation.
                state.scheduleAbbreviation?.takeIf { it.isNotEmpty() }?.let { abbr ->
                    Text(
                        text = stringResource(
                            Res.string.reading_plans_duration_days,
                            abbr,
                            state.scheduleDurationDays
                        ),
                        color = interfaceStyleColors().ancillaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            SettingsSwitch(
                checked = state.schedulePlanActive,
                onCheckedChange = { isChecked ->
                    if (isChecked != state.schedulePlanActive) {
                        state.scheduleAbbreviation?.let { onEvent(ReadingPlansUiEvent.BrowseActiveToggled(it, isChecked)) }
                    }
                }
            )
        }

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(dialogListItemPadding(UiDimensions.spaceSm)),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)
            ) {
                Column(modifier = Modifier.width(compactDateFieldWidth)) {
                    InterfaceOutlinedTextField(
                        value = state.scheduleStartDateDraft,
                        onValueChange = { text ->
                            onEvent(ReadingPlansUiEvent.ScheduleStartDateDraftChanged(text))
                        },
                        modifier = Modifier.fillMaxWidth().height(dateFieldHeight),
                        label = {
                            Text(
                                text = startDateLabel,
                                color = interfaceStyleColors().ancillaryText
                            )
                        },
                        textStyle = dateFieldTextStyle,
                        contentPadding = dateFieldContentPadding,
                        singleLine = true
                    )
                    Text(
                        text = stringResource(Res.string.reading_plans_set_todays_date),
                        modifier =
                            Modifier
                                .nonFocusableClickable {
                                    // This only fills the draft with today's date. Nothing is
                                    // committed until Apply is pressed, and Apply stays disabled
                                    // if today is already the committed date.
                                    onEvent(ReadingPlansUiEvent.ScheduleStartDateDraftChanged(state.todayIso))
                                }
                                .padding(top = UiDimensions.spaceXs),
                        color = interfaceStyleColors().selectionForeground,
                        softWrap = false,
                        maxLines = 1,
                        style =
                            MaterialTheme.typography.bodySmall.copy(
                                textDecoration = TextDecoration.Underline
                            )
                    )
                }
                // The top padding skips the room the outlined field keeps for its floating label.
                // Together with the shared height, this centres the button on the input box rather
                // than on the whole field.
                Box(
                    modifier =
                        Modifier
                            .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
                            .height(dateFieldHeight),
                    contentAlignment = Alignment.CenterStart
                ) {
                    SecondaryActionButton(
                        onClick = { onEvent(ReadingPlansUiEvent.ApplyScheduleStartDate) },
                        enabled = applyEnabled
                    ) {
                        Text(text = stringResource(Res.string.apply_button))
                    }
                }
            }
            SecondaryActionButton(
                onClick = { onEvent(ReadingPlansUiEvent.JumpScheduleToToday) }
            ) {
                Text(text = stringResource(Res.string.task_most))
            }
            // The fraction is clamped to 0..1 so an out-of-range value still draws a valid bar.
            LinearProgressIndicator(
                progress = { state.scheduleProgressFraction.coerceIn(0f, 1f) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = UiDimensions.spaceXs)
                        .height(BrowsePlanProgressBarHeight)
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceSm))
            DayRepetitionsStepper(
                value = state.schedulePortionRepeatDays,
                onValueChange = { days ->
                    onEvent(ReadingPlansUiEvent.SchedulePortionRepeatDaysChanged(days))
                }
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
        }
        // weight(1f) gives the list whatever height the fixed header leaves. The Box lets the
        // scrollbar sit on top of the list.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                content = {
                    scheduleStepItems(state, onEvent)
                }
            )
            LazyListScrollBar(state = listState)
        }
    }
}

@Composable
private fun readingPlansScreenContent(
    state: ReadingPlansState,
    title: String,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    nested: Boolean,
    onDismiss: () -> Unit,
) {
    // Branch order matters: an open editor wins over nesting, so the confirm/cancel header
    // replaces the back header even in a nested dialog. Only an un-nested screen without an editor
    // gets the plain title header.
    when {
        // Cancel sends the same NavigateBack as the back arrow. Save is disabled while the editor
        // is saving, so a second EditorSave cannot be sent.
        state.editor != null -> TaskDialogConfirmCancelHeader(
            title = title,
            onConfirm = remember(onEvent) { { onEvent(ReadingPlansUiEvent.EditorSave) } },
            onCancel = remember(onEvent) { { onEvent(ReadingPlansUiEvent.NavigateBack) } },
            confirmEnabled = !state.editor.isSaving,
        )

        nested -> TaskDialogBackHeader(
            title = title,
            onBack = remember(onEvent) { { onEvent(ReadingPlansUiEvent.NavigateBack) } },
        ) {
            // At most one overflow menu is shown: the browse menu needs a null schedule
            // abbreviation and the schedule menu needs one, so both can share
            // browseOverflowExpanded.
            if (state.direction == ReadingPlansDirection.BROWSE &&
                state.scheduleAbbreviation == null
            ) {
                // Overflow menu of the browse screen: download more plans.
                BrowseOverflowMenu(
                    expanded = state.browseOverflowExpanded,
                    onExpandedChange = remember(onEvent) {
                        { value: Boolean ->
                            onEvent(ReadingPlansUiEvent.BrowseOverflowExpandedChanged(value))
                        }
                    },
                    onDownloadMore = remember(onEvent) {
                        { onEvent(ReadingPlansUiEvent.DownloadMorePlans) }
                    },
                )
            }
            // Overflow menu of a schedule: edit (custom plans only) and delete.
            state.scheduleAbbreviation?.let { abbreviation ->
                ScheduleOverflowMenu(
                    expanded = state.browseOverflowExpanded,
                    onExpandedChange = remember(onEvent) {
                        { value: Boolean ->
                            onEvent(ReadingPlansUiEvent.BrowseOverflowExpandedChanged(value))
                        }
                    },
                    showEdit = state.scheduleIsCustom,
                    onEdit = remember(onEvent, abbreviation) {
                        { onEvent(ReadingPlansUiEvent.EditCustomPlan(abbreviation)) }
                    },
                    onDelete = remember(onEvent, abbreviation) {
                        { onEvent(ReadingPlansUiEvent.RequestDeletePlan(abbreviation)) }
                    },
                )
            }
            TaskDialogCloseIconButton(onClick = onDismiss)
        }

        else -> TaskDialogTitleHeader(title = title, onDismiss = onDismiss)
    }
}

/**
 * The click lambda is remembered with onEvent as its key, so recompositions reuse one instance and
 * a new lambda is built only when onEvent changes. Both answers send ConfirmMarkUntilToday, and
 * this one carries true.
 */
@androidx.compose.runtime.Composable()
private fun MarkUntilTodayConfirmButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(true)) } }
    ) {
        Text(stringResource(Res.string.reading_plans_mark_until_today_confirm))
    }
}

/**
 * Declining sends the same event with false instead of a separate dismiss event, and shares the
 * secondary style with confirming.
 */
@androidx.compose.runtime.Composable()
private fun MarkUntilTodayCancelButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(false)) } }
    ) {
        Text(stringResource(Res.string.reading_plans_mark_until_today_decline))
    }
}

/**
 * Deletion uses the destructive style, while the cancel button below sends DismissDeletePlan.
 */
@androidx.compose.runtime.Composable()
private fun DeletePlanConfirmButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    DestructiveActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmDeletePlan) } }
    ) {
        Text(stringResource(Res.string.reading_plans_delete))
    }
}

@androidx.compose.runtime.Composable()
private fun DeletePlanDismissButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.DismissDeletePlan) } }
    ) {
        Text(stringResource(Res.string.common_cancel))
    }
}

/**
 * planName fills the placeholder of whichever message is chosen.
 */
@androidx.compose.runtime.Composable()
private fun DeletePlanMessage(state: ReadingPlansState, planName: kotlin.String) {
    // Custom plans get a different warning text than built-in ones
    Text(
        if (state.scheduleIsCustom) {
            stringResource(Res.string.reading_plans_delete_custom_confirm_message, planName)
        } else {
            stringResource(Res.string.reading_plans_delete_confirm_message, planName)
        }
    )
}

/**
 * Overwriting uses the destructive style, like deletion.
 */
@androidx.compose.runtime.Composable()
private fun OverwriteCustomPlanConfirmButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    DestructiveActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmOverwriteCustomPlan) } }
    ) {
        Text(stringResource(Res.string.reading_plans_editor_overwrite))
    }
}

@androidx.compose.runtime.Composable()
private fun OverwriteCustomPlanDismissButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.DismissOverwriteCustomPlan) } }
    ) {
        Text(stringResource(Res.string.common_cancel))
    }
}

/**
 * The abbreviation fills the placeholder in the overwrite warning.
 */
@androidx.compose.runtime.Composable()
private fun OverwriteMessage(abbreviation: String) {
    Text(stringResource(Res.string.reading_plans_editor_overwrite_message, abbreviation))
}

/**
 * These are plain functions, not composables. They only wrap the editor's text in an event, so any
 * callback can call them.
 */
private fun CreateStepAbbreviationChanged(onEvent: (ReadingPlansUiEvent) -> Unit, abbreviation: String) {
    onEvent(ReadingPlansUiEvent.EditorAbbreviationChanged(abbreviation))
}

private fun CreateStepDescriptionChanged(onEvent: (ReadingPlansUiEvent) -> Unit, description: String) {
    onEvent(ReadingPlansUiEvent.EditorDescriptionChanged(description))
}

// Schedule list content: one keyed item per schedule day.
private fun LazyListScope.scheduleStepItems(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // Lazy list keys must be unique across items; a duplicate scheduleStepKey result makes Compose
    // throw at runtime.
    itemsIndexed(
        items = state.scheduleDays,
        key = { index, row -> scheduleStepKey(index, row) },
    ) { index, row ->
        ScheduleDayRow(
            row = row,
            isToday = row.day.dateIso == state.todayIso,
            showingProgress = state.scheduleShowingProgress,
            menuExpanded = state.scheduleDayMenuIndex == index,
            onMenuExpandedChange = { expanded ->
                onEvent(ReadingPlansUiEvent.ScheduleDayMenuExpandedChanged(if (expanded) index else null))
            },
            onItemClick = { item: ReadingPlanItem -> onEvent(ReadingPlansUiEvent.ItemSelected(item)) },
            onItemCompletedChange = { itemId: Int, completed: Boolean ->
                onEvent(ReadingPlansUiEvent.MarkScheduleItemCompleted(index, itemId, completed))
            },
            onDayCheckClick = {
                // A skipped day is first unskipped; otherwise the whole day flips completion.
                if (row.day.skipped) {
                    onEvent(ReadingPlansUiEvent.MarkScheduleDaySkipped(index, false))
                } else {
                    val allCompleted = row.items.isNotEmpty() && row.items.all { item -> item.completed }
                    onEvent(ReadingPlansUiEvent.MarkScheduleDayCompleted(index, !allCompleted))
                }
            },
            onDaySkipToggle = { onEvent(ReadingPlansUiEvent.MarkScheduleDaySkipped(index, !row.day.skipped)) },
            onRemoveMark = { onEvent(ReadingPlansUiEvent.RemoveScheduleDayMark(index)) },
            onMakeToday = { onEvent(ReadingPlansUiEvent.MakeScheduleDayToday(index)) },
        )
    }
}

// Position keys: a plan day can appear more than once when portions repeat.
private fun scheduleStepKey(index: Int, row: ReadingPlansScheduleDayRow): Any = index

// Day-level tri-state checkbox; the whole cell is the click target.
@Composable
internal fun scheduleDayRowCheckbox(
    onDayCheckClick: () -> Unit,
    dayToggleState: ToggleableState,
) {
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(min = UiDimensions.iconButtonSize)
            .nonFocusableClickable(onClick = onDayCheckClick),
        contentAlignment = Alignment.Center,
    ) {
        // With onClick null the checkbox handles no input itself, so the enclosing Box is the only
        // click handler and one tap fires onDayCheckClick exactly once.
        TriStateCheckbox(
            state = dayToggleState,
            onClick = null,
        )
    }
}

// Day row dropdown menu entries; each entry closes the menu before running its action.
@Composable
internal fun ColumnScope.scheduleDayRowMenu(
    showRemoveMark: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onRemoveMark: () -> Unit,
    row: ReadingPlansScheduleDayRow,
    onMakeToday: () -> Unit,
) {
    if (showRemoveMark) {
        // Keyed on both callbacks, so the wrapper is rebuilt only when either one changes.
        val onRemoveMarkClick = remember(onMenuExpandedChange, onRemoveMark) {
            {
                onMenuExpandedChange(false)
                onRemoveMark()
            }
        }
        InterfaceDropdownMenuItem({ Text("Remove mark") }, onRemoveMarkClick)
    }
    // The "Make today" entry is shown only for rows whose planDayIndex is above zero.
    if (row.day.planDayIndex > 0) {
        val onMakeTodayClick = remember(onMenuExpandedChange, onMakeToday) {
            {
                onMenuExpandedChange(false)
                onMakeToday()
            }
        }
        InterfaceDropdownMenuItem({ Text("Make today") }, onMakeTodayClick)
    }
}

private fun onItemCheckedChange(
    onItemCompletedChange: (Int, Boolean) -> Unit,
    itemRow: ReadingPlansScheduleItemRow,
    checked: Boolean,
) {
    // Completion is reported by the item's id, not by its position in the row.
    onItemCompletedChange(itemRow.item.itemId(), checked)
}
