package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Draws one schedule day: a header with the date, a style label, a day completion toggle and an
 * overflow menu, then one clickable row per item. The menu's open state is kept by the caller
 * through menuExpanded and onMenuExpandedChange.
 */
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
    // Header and item rows share this horizontal margin so their edges line up; item rows add
    // itemIndent on the start side only.
    val windowMargin = UiDimensions.spaceMd
    val itemIndent = UiDimensions.spaceLg
    val checkboxToTextGap = UiDimensions.spaceSm
    Column(modifier = Modifier.fillMaxWidth()) {
        // Date + style badge row
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = windowMargin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = row.dateLabel,
                style = MaterialTheme.typography.titleSmall,
                color = interfaceStyleColors().foreground,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = row.styleLabel,
                style = MaterialTheme.typography.bodySmall,
                color = interfaceStyleColors().linkToUnfinished,
            )
            Spacer(Modifier.width(UiDimensions.spaceXs))
            // Day complete/incomplete toggle
            Box {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                    tooltip = {
                        PlainTooltip { Text(if (row.isCompleted) "Mark day as incomplete" else "Mark day as complete") }
                    },
                    state = rememberTooltipState(),
                ) {
                    IconButton(onClick = onDayCheckClick) {
                        // The icon is the same in both states; only the tint and the description
                        // follow row.isCompleted.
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
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                    tooltip = { PlainTooltip { Text("More options") } },
                    state = rememberTooltipState(),
                ) {
                    // Only asks the caller to open the menu; it stays closed until menuExpanded
                    // comes back true.
                    IconButton(onClick = { onMenuExpandedChange(true) }) {
                        AppIcon(icons.material.moreVert, contentDescription = "More options")
                    }
                }
                // The items never close the menu themselves; only a dismiss request sends false,
                // so each callback must collapse it through onMenuExpandedChange if it should
                // close.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { onMenuExpandedChange(false) },
                ) {
                    // Both labels and icons call onRemoveMark, so that callback has to handle both
                    // the marked and the unmarked case.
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
                    DropdownMenuItem(
                        text = { Text(if (row.isMarkedToSkip) "Cancel skip" else "Mark to skip") },
                        onClick = onDaySkipToggle,
                        trailingIcon = {
                            AppIcon(icons.material.skip, contentDescription = null)
                        },
                    )
                    // The label carries this row's date so the user can see which day becomes
                    // today.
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
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    if (showingProgress) {
                        Checkbox(
                            checked = ir.completed,
                            onCheckedChange = { checked -> onItemCompletedChange(ir, checked) },
                        )
                    }
                    // The start gap is added only when a checkbox is shown, so without progress
                    // the reference sits flush at the item indent.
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
