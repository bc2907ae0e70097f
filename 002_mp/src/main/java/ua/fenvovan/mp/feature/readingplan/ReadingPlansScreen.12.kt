package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_start_label
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_repetitions
import ua.fenvovan.mp.shared.generated.resources.reading_plans_duration_days

private fun createStepDurationChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    raw: String,
) {
    // Only the digits of the typed duration are passed on.
    val digits = raw.filter { it.isDigit() }
    // Example: "1 4d" is sent as "14"; input with no digits is sent as an empty string.
    onEvent(ReadingPlansUiEvent.EditorDurationChanged(digits))
}

private fun createStepBreakChaptersChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    breakChapters: Boolean,
) {
    onEvent(ReadingPlansUiEvent.EditorBreakChaptersChanged(breakChapters))
}

@Composable
private fun dayRepetitionsStepperField(
    value: Int,
    minValue: Int,
    maxValue: Int,
    onValueChange: (Int) -> Unit,
) {
    // Repetitions are always editable here.
    EditorIntStepperField(
        label = stringResource(Res.string.reading_plans_day_repetitions),
        value = value,
        minValue = minValue,
        maxValue = maxValue,
        enabled = true,
        onValueChange = onValueChange,
    )
}

@Composable
private fun RowScope.editorIntStepperLabel(
    enabled: Boolean,
    label: String,
) {
    Text(
        text = label,
        style = MaterialTheme.typography.bodyMedium,
        color = if (enabled) interfaceStyleColors().foreground else interfaceStyleColors().ancillaryText,
        modifier = Modifier.weight(1f),
    )
}

private fun browseShowActiveOnlyChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    showActiveOnly: Boolean,
) {
    onEvent(ReadingPlansUiEvent.ShowActiveOnlyChanged(showActiveOnly))
}

private fun LazyListScope.browseRows(
    visibleRows: List<ReadingPlansBrowseRow>,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // Abbreviation is the item key, so it must be unique within visibleRows, because Compose
    // rejects duplicate keys in one list. Row state follows the plan when rows reorder.
    items(
        visibleRows,
        key = { row -> row.summary.abbreviation },
    ) { row ->
        BrowsePlanRow(
            row = row,
            onClick = { onEvent(ReadingPlansUiEvent.BrowsePlanClicked(row.summary.abbreviation)) },
            onActiveChange = { active ->
                onEvent(
                    ReadingPlansUiEvent.BrowseActiveToggled(
                        row.summary.abbreviation,
                        active,
                    )
                )
            },
            onPortionRepeatDaysChange = { days ->
                onEvent(ReadingPlansUiEvent.BrowsePortionRepeatDaysChanged(row.summary.abbreviation, days))
            },
        )
    }
}

// Duration and start date on a single FlowRow line; the start date drops to a second line only when the duration is long enough to leave them without room.
@Composable
private fun FlowRowScope.browsePlanRowDetails(
    row: ReadingPlansBrowseRow,
) {
    // Abbreviation and durationDays are passed in this order, so the resource's placeholders must
    // follow it.
    val durationLabel = stringResource(
        Res.string.reading_plans_duration_days,
        row.summary.abbreviation,
        row.summary.durationDays,
    )
    // Kept to one unwrapped line and cut with an ellipsis, so only the start label below can wrap.
    Text(
        text = durationLabel,
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors().ancillaryText,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
    Text(
        text = buildAnnotatedString {
            append(stringResource(Res.string.reading_plans_browse_start_label))
            // The space keeps the label apart from the bold date.
            append(' ')
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(row.startDateLabel) }
        },
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors().ancillaryText,
        softWrap = true,
    )
}

private fun scheduleActiveToggled(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    active: Boolean,
) {
    // With no schedule abbreviation the toggle is dropped and no event is sent.
    state.scheduleAbbreviation?.let { abbreviation ->
        onEvent(ReadingPlansUiEvent.BrowseActiveToggled(abbreviation, active))
    }
}

private fun scheduleStartDateDraftChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    text: String,
) {
    onEvent(ReadingPlansUiEvent.ScheduleStartDateDraftChanged(text))
}

@Composable
private fun scheduleStartDateLabel(
    startDateLabel: String,
) {
    Text(startDateLabel)
}

private fun schedulePortionRepeatDaysChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    days: Int,
) {
    onEvent(ReadingPlansUiEvent.SchedulePortionRepeatDaysChanged(days))
}

/**
 * The index is added so two rows sharing a dateIso still get distinct keys; a date at index 3 and
 * 4 gives "<date>-3" and "<date>-4". A row's key changes whenever its position shifts.
 */
private fun scheduleDayKey(
    index: Int,
    row: ReadingPlansScheduleDayRow,
) = "${row.day.dateIso}-$index"
