package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_title

// Content of the sync direction popup: a title row with a close button above
// a scrollable group of radio rows, one per direction choice.
@Composable
private fun SyncDirectionPopupContent(
    colors: InterfaceStyleColors,
    direction: SyncDirection,
    onDismiss: () -> Unit,
    onDirectionSelected: (SyncDirection) -> Unit,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dialogHorizontalPadding(),
                    top = UiDimensions.dialogSectionSpacing,
                    end = UiDimensions.dialogHeaderEdgeInset,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the title the remaining width, keeping the close button at the end.
            StandardDialogTitle(
                text = stringResource(Res.string.cloud_sync_direction_title),
                modifier = Modifier.weight(1f),
                false,
            )
            TaskDialogCloseIconButton(
                onClick = onDismiss,
                tint = colors.foreground,
            )
        }
        // The height cap comes before verticalScroll so long choice lists scroll inside the popup
        // instead of growing it. Padding is applied inside the scroll, so it scrolls with the
        // rows. selectableGroup marks the rows as one radio group for accessibility.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = InfoPopupTextMaxHeight)
                .verticalScroll(rememberScrollState())
                .padding(dialogContentPadding())
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // A row is selected only when it equals direction; if direction is not among the
            // choices, none is. Clicking only reports the choice, so the caller must pass the new
            // direction back for the selection to move.
            SyncDirectionChoices.forEach { choice ->
                SettingsRadioRow(
                    selected = choice == direction,
                    onClick = { onDirectionSelected(choice) },
                    label = syncDirectionLabel(choice),
                    description = syncDirectionExplanation(choice),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
