package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_pause_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_resume_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_stop_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_now
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_title

@Composable
private fun CloudSyncPrimaryActionLabel(state: CloudSyncState) {
    // While a sync is running, the primary action stops it instead of starting another.
    val labelRes = if (state.isSyncing)
        Res.string.cloud_sync_stop_sync
    else Res.string.cloud_sync_sync_now

    ActionLabel(text = stringResource(labelRes))
}

@Composable
private fun CloudSyncSecondaryActionLabel(state: CloudSyncState) {
    // The secondary action toggles between pausing and resuming.
    val labelRes = if (state.paused)
        Res.string.cloud_sync_resume_sync
    else Res.string.cloud_sync_pause_sync

    ActionLabel(text = stringResource(labelRes))
}

@Composable
private fun CloudSyncInfoPopupContent(
    colors: InterfaceStyleColors,
    onDismiss: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The end inset differs from the start padding so the close button can sit nearer the
        // dialog edge than the title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dialogHorizontalPadding(),
                    top = UiDimensions.dialogSectionSpacing,
                    end = UiDimensions.dialogHeaderEdgeInset
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all width left over after the close button, so a long
            // title is squeezed rather than pushing the button off the row.
            StandardDialogTitle(
                stringResource(Res.string.cloud_sync_title),
                Modifier.weight(1f),
                false
            )
            TaskDialogCloseIconButton(onDismiss = onDismiss, color = colors.foreground)
        }
        // Height is capped at InfoPopupTextMaxHeight and longer text scrolls. Padding comes after
        // verticalScroll, so it belongs to the scrolled content and moves with the text instead of
        // staying fixed around the viewport.
        Text(
            text = stringResource(Res.string.cloud_sync_explanation),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = InfoPopupTextMaxHeight)
                .verticalScroll(rememberScrollState())
                .padding(dialogContentPadding()),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
