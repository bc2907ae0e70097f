package ua.fenvovan.mp.feature.readingplan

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
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

private val BrowsePlanProgressBarHeight = 0.dp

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
                    browsePlanRowFlowContent(row, this)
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
