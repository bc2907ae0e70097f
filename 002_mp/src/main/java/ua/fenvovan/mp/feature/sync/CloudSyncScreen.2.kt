/*
 * Composable building blocks for the cloud sync dialog. A root composable places either a single
 * provider's page or the provider-selection page inside a TaskDialog. Smaller pieces show
 * sync-direction rows, a status line, labels for the sync actions and an info popup. Data flows
 * one way: each piece reads a CloudSyncState or CloudSyncStatus and reports clicks upward through
 * callbacks such as onEvent, onDirectionSelected and onDismiss. All visible text is looked up from
 * the generated Res strings with stringResource while composing.
 */
package ua.fenvovan.mp.feature.sync

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.sync.SyncDirection
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_no_providers
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_section
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_title
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_account_heading
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_info_issue_description
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_page_title
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_status_error
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_heading
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.shared.generated.resources.action_close
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_download_only_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_heading
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_two_way_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_upload_only_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_info
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_download_only
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_two_way
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_upload_only
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.DpSize
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.FenvoVanTheme
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_description
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_last_synced_format
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_not_synced
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_now_button
import ua.fenvovan.mp.shared.generated.resources.settings_cloud_download
import ua.fenvovan.mp.shared.generated.resources.settings_cloud_upload
import ua.fenvovan.mp.shared.generated.resources.title_message_info
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_pause_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_resume_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_stop_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_now
import androidx.compose.foundation.layout.FlowRow
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton

// Losing versions moved out of CloudSyncScreen.kt: nothing calls them, and they are written
// against other versions of the types they use.

@Composable
fun CloudSyncScreen(
    hostSize: DpSize,
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
    formatDateTime: (Long) -> String = { it.toString() },
) {
    // hostSize and onDismiss go to the surrounding TaskDialog, so both pages share one dialog
    // frame and one dismiss path. The default formatDateTime just prints the raw number, for
    // example 1700000000000 becomes "1700000000000". Callers pass their own formatter to get a
    // readable time.
    TaskDialog(hostSize = hostSize, onDismissRequest = onDismiss) {
        // Copying the property into a local val lets Kotlin smart-cast it to non-null after the
        // check below. That cast is what makes it legal to pass it as a non-null registration.
        val registration = state.selectedRegistration
        // The provider page needs a selected provider; otherwise fall back to the provider list.
        if (state.page == CloudSyncState.Page.PROVIDER && registration != null) {
            // formatDateTime is only needed on the provider page, so it is forwarded here and not
            // to the selection page.
            CloudSyncProviderPage(
                registration = registration,
                state = state,
                onEvent = onEvent,
                onDismiss = onDismiss,
                formatDateTime = formatDateTime,
            )
        } else {
            // This branch also covers the PROVIDER page when no registration is selected, so the
            // user lands on the list instead of an empty page.
            CloudSyncProviderSelectionPage(
                state = state,
                onEvent = onEvent,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Offers PULL_ONLY and PUSH_ONLY, in that order. The chosen value is only reported through
 * onDirectionSelected; this section keeps no selection of its own, so the caller must store it.
 */
@Composable
private fun CloudSyncDirectionSection(
    onDirectionSelected: (SyncDirection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 10.dp spacing separates the direction rows. The caller's modifier applies to the column
    // as a whole, not to the individual rows.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each row's click passes its fixed enum constant, so a click always reports the direction
        // shown on that row.
        CloudSyncDirectionRow(
            direction = SyncDirection.PULL_ONLY,
            onClick = { onDirectionSelected(SyncDirection.PULL_ONLY) },
        )
        CloudSyncDirectionRow(
            direction = SyncDirection.PUSH_ONLY,
            onClick = { onDirectionSelected(SyncDirection.PUSH_ONLY) },
        )
    }
}

/**
 * Color signals severity: the error color when indicatesProblem is true, otherwise the secondary
 * text color.
 */
@Composable
private fun CloudSyncStatusText(status: CloudSyncStatus, colors: InterfaceStyleColors) {
    // Stored in a local val so the null check in the next line works on a stable value.
    val messageResource = status.messageResource
    // The message arguments are spread into stringResource's vararg, so their order must match the
    // placeholders in the string. A null messageResource gives an empty Text, which keeps the line
    // in place without any words.
    val text = messageResource?.let { stringResource(it, *status.messageArguments.toTypedArray()) } ?: ""
    Text(
        text = text,
        color = if (status.indicatesProblem) colors.error else colors.secondaryText,
        style = FenvoVanTheme.typography.text,
    )
}

/**
 * Dismissing the panel calls onDismiss, which lets the caller close the dialog.
 */
@Composable
private fun CloudProviderInfoDialog(
    provider: CloudProvider,
    colors: InterfaceStyleColors,
    onDismiss: () -> Unit,
) {
    CloudTaskDialogPanel(onDismiss = onDismiss)
}

/**
 * Chooses the label from isSyncing: "stop" while a sync is running, "sync now" otherwise. The same
 * button therefore toggles between starting and stopping.
 */
@Composable
private fun CloudSyncPrimaryActionLabel(state: CloudSyncState) {
    val labelRes = if (state.isSyncing)
        Res.string.cloud_sync_stop_sync
    else Res.string.cloud_sync_sync_now

    // The label is resolved from resources on every recomposition, so it changes as soon as
    // isSyncing flips.
    ActionLabel(text = stringResource(labelRes))
}

/**
 * Chooses the label from paused: "resume" when paused, "pause" otherwise.
 */
@Composable
private fun CloudSyncSecondaryActionLabel(state: CloudSyncState) {
    val labelRes = if (state.paused)
        Res.string.cloud_sync_resume_sync
    else Res.string.cloud_sync_pause_sync

    ActionLabel(text = stringResource(labelRes))
}

/**
 * Shows a header row with the title and a close button, followed by the explanation text.
 */
@Composable
private fun CloudSyncInfoPopupContent(
    colors: InterfaceStyleColors,
    onDismiss: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The start padding matches the dialog's content padding, while the end uses the header
        // edge inset so the close button sits close to the edge.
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
            // The weight of 1f lets the title take all the leftover width. This pushes the close
            // button to the end of the row, and a long title wraps instead of squeezing the
            // button.
            StandardDialogTitle(
                stringResource(Res.string.cloud_sync_title),
                Modifier.weight(1f),
                false
            )
            // Clicking the close button calls the same onDismiss as the rest of the popup.
            TaskDialogCloseIconButton(onDismiss = onDismiss, color = colors.foreground)
        }
        // Modifier order matters here. heightIn caps the visible area at InfoPopupTextMaxHeight
        // before verticalScroll, so longer text scrolls. The padding comes after the scroll, so it
        // sits inside the scrolled content and moves with it.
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
