package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_mark_as_skipped
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_unmark_skipped

/**
 * One day of a reading plan schedule: the day check box, the date label, the skip button and the
 * overflow menu, followed by the day's items. The row of today gets the selection background.
 */
@Composable
private fun ScheduleDayRow(
    row: ReadingPlansScheduleDayRow,
    isToday: Boolean,
    showingProgress: Boolean,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onItemClick: (ReadingPlanItem) -> Unit,
    onItemCompletedChange: (Int, Boolean) -> Unit,
    onDayCheckClick: () -> Unit,
    onDaySkipToggle: () -> Unit,
    onRemoveMark: () -> Unit,
    onMakeToday: () -> Unit,
) {
    // The day check box state is derived from the day's items; a skipped day shows as unchecked.
    val items = row.items
    val day = row.day
    // The isNotEmpty check is needed because all() is true on an empty list, so a day with no
    // items would otherwise show as checked.
    val dayAllCompleted = items.isNotEmpty() && items.all { it.completed }
    val dayAnyCompleted = items.any { it.completed }
    // Order matters: skipped is tested first, so a skipped day shows Off even when all its items
    // are completed.
    val dayToggleState = when {
        day.skipped -> ToggleableState.Off
        dayAllCompleted -> ToggleableState.On
        dayAnyCompleted -> ToggleableState.Indeterminate
        else -> ToggleableState.Off
    }
    // Remove mark is offered only in progress mode and only when there is a mark to remove: a skip
    // or at least one completed item.
    val showRemoveMark = showingProgress && (day.skipped || dayAnyCompleted)
    val checkboxToTextGap = UiDimensions.spaceMd
    val itemIndent = if (showingProgress) readingPlanItemTextIndent else UiDimensions.spaceMd
    val skipContentDescription = if (day.skipped) {
        stringResource(Res.string.reading_plans_day_unmark_skipped)
    } else {
        stringResource(Res.string.reading_plans_day_mark_as_skipped)
    }

    // Read once here and passed down to the item rows.
    val windowMarginForScheduleRow = windowMarginDp()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isToday) Modifier.background(interfaceStyleColors().selectionBackground) else Modifier),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
                .padding(dialogListItemPadding(UiDimensions.spaceXs)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showingProgress) {
                // Dp.Unspecified turns off the Material minimum touch target padding, so the check
                // box does not make the compact row taller.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    scheduleDayRowLambda2_0_0(onDayCheckClick, dayToggleState)
                }
            }
            Text(
                text = buildString {
                    append(row.dateLabel)
                    // The plan day index is appended only when it is above zero, giving for
                    // example "<date label> · 3". A zero index shows the date alone.
                    if (day.planDayIndex > 0) { append(" · "); append(day.planDayIndex) }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (showingProgress) checkboxToTextGap else 0.dp),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = interfaceStyleColors().foreground,
            )
            if (showingProgress) {
                SquareIconButton(
                    onClick = onDaySkipToggle,
                    icon = FenvoVanIcons.StepOver,
                    contentDescription = skipContentDescription,
                    modifier = if (day.skipped) Modifier.background(interfaceStyleColors().selectionBackground) else Modifier,
                    contentTintColor = if (day.skipped) {
                        interfaceStyleColors().foreground
                    } else {
                        interfaceStyleColors().ancillaryText
                    },
                    size = UiDimensions.dropdownMenuItemCompactMinHeight,
                )
            }
            // The box anchors the dropdown menu to the overflow button.
            Box(contentAlignment = Alignment.TopStart) {
                SquareIconButton(
                    onClick = remember(onMenuExpandedChange) { { onMenuExpandedChange(true) } },
                    icon = FenvoVanIcons.MoreVertical,
                    contentDescription = null,
                    size = UiDimensions.dropdownMenuItemCompactMinHeight,
                )
                InterfaceDropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = remember(onMenuExpandedChange) { { onMenuExpandedChange(false) } },
                ) {
                    scheduleDayRowLambda2_0_2_2(showRemoveMark, onMenuExpandedChange, onRemoveMark, row, onMakeToday)
                }
            }
        }
        // The day's items, laid out without the minimum interactive size enforcement.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            scheduleDayRowLambda2_1(
                row,
                onItemClick,
                windowMarginForScheduleRow,
                itemIndent,
                showingProgress,
                onItemCompletedChange,
                checkboxToTextGap,
            )
        }
    }
}
