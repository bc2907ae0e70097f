package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.apply_button
import ua.fenvovan.mp.shared.generated.resources.reading_plans_duration_days
import ua.fenvovan.mp.shared.generated.resources.reading_plans_set_todays_date
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date
import ua.fenvovan.mp.shared.generated.resources.task_most

private val BrowsePlanProgressBarHeight = 14.dp

/**
 * Schedule page for a single plan: header with the active switch, start-date editing, jump to
 * today, progress, repeat days, and the scrollable day list. Every change goes out through
 * onEvent.
 */
@Composable
 private fun ScheduleStep(state: ReadingPlansState, onEvent: (ReadingPlansUiEvent) -> Unit) {
    // One list state is shared by the list, its scrollbar and the scroll-request effect.
    val listState = rememberLazyListState()
    val textMeasurer = rememberTextMeasurer()
    val dateFieldTextStyle = MaterialTheme.typography.bodyMedium
    val dateFieldContentPadding = PaddingValues(UiDimensions.SpaceMd, UiDimensions.SpaceSm)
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
        maxOf(startDateFieldWidth, labelWidth) + UiDimensions.SpaceMd * 2 + UiDimensions.Space2xl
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
                    .padding(dialogListItemPadding(UiDimensions.SpaceSm)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.SpaceMd)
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
                        onEvent(ReadingPlansUiEvent.SchedulePlanActiveChanged(isChecked))
                    }
                }
            )
        }

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(dialogListItemPadding(UiDimensions.SpaceSm)),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.SpaceSm)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.SpaceSm)
            ) {
                Column(modifier = Modifier.width(compactDateFieldWidth)) {
                    InterfaceOutlinedTextField(
                        value = state.scheduleStartDateDraft,
                        onValueChange = { text ->
                            onEvent(ReadingPlansUiEvent.ScheduleStartDateDraftChanged(text))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(
                                text = startDateLabel,
                                color = interfaceStyleColors().ancillaryText
                            )
                        },
                        textStyle = dateFieldTextStyle,
                        contentPadding = dateFieldContentPadding,
                        height = dateFieldHeight,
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
                                .padding(top = UiDimensions.SpaceXs),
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
                            .padding(top = UiDimensions.OutlinedFieldFloatingLabelClearance)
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
                        .padding(top = UiDimensions.SpaceXs)
                        .height(BrowsePlanProgressBarHeight)
            )
            Spacer(modifier = Modifier.height(UiDimensions.SpaceSm))
            DayRepetitionsStepper(
                value = state.schedulePortionRepeatDays,
                onValueChange = { days ->
                    onEvent(ReadingPlansUiEvent.ScheduleStepRepeatDaysChanged(days))
                }
            )
            Spacer(modifier = Modifier.height(UiDimensions.SpaceMd))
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
                    scheduleStepListContent(state, onEvent, this)
                }
            )
            LazyListScrollBar(listState = listState)
        }
    }
}
