package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_account_heading
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_info_issue_description
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_page_title
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_status_error
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_heading

// Composes the cloud sync provider page: its title header, info and direction popups,
// the actions row, and the account and sync status sections.
@Composable
private fun ColumnScope.CloudSyncProviderPage(
    registration: CloudProviderRegistration,
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
    formatDateTime: (Long) -> String,
) {
    val colors = interfaceStyleColors()
    val title = stringResource(
        Res.string.cloud_sync_provider_page_title,
        cloudProviderLabel(registration.type),
    )
    // Popup visibility lives only in this composition through remember. It resets to hidden if the
    // page leaves composition.
    var showInfo by remember { mutableStateOf(false) }
    var showDirection by remember { mutableStateOf(false) }
    val issueButton: @Composable () -> Unit = {
        IconButton(onClick = { showInfo = true }) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.HelpOutline,
                contentDescription = stringResource(Res.string.cloud_sync_info_issue_description),
                tint = colors.primaryText,
            )
        }
    }
    // With a back arrow, the close button has to go into the actions next to the issue button. The
    // plain title header supplies its own close through onClose.
    if (state.canReturnToProviderSelection) {
        TaskDialogBackHeader(
            title = title,
            onBack = { onEvent(CloudSyncUiEvent.BackToProviderSelection) },
            actions = {
                issueButton.invoke()
                CloudSyncCloseButton(onDismiss)
            },
        )
    } else {
        TaskDialogTitleHeader(
            title = title,
            onClose = onDismiss,
            actions = issueButton,
        )
    }
    if (showInfo) {
        CloudSyncInfoPopup(onDismiss = { showInfo = false })
    }
    // Picking a direction only sends SetDirection. The popup stays open until its own onDismiss
    // clears the flag.
    if (showDirection) {
        CloudSyncDirectionPopup(
            selected = state.direction,
            onSelect = { onEvent(CloudSyncUiEvent.SetDirection(it)) },
            onDismiss = { showDirection = false },
        )
    }
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(dialogContentPadding()),
    ) {
        CloudSyncActionRow(
            state = state,
            onEvent = onEvent,
        )
        CloudSyncDirectionRow(
            state.direction,
            onOpenDirection = { showDirection = true },
            modifier = Modifier.padding(top = UiDimensions.dialogSectionSpacing),
        )
        // Computed once so the text copied from the account row is exactly the text displayed.
        val accountStatus = accountStatusText(state.accountState)
        Box(modifier = Modifier.padding(top = UiDimensions.spaceMd)) {
            StatusGridRow(
                stringResource(Res.string.cloud_sync_account_heading),
                accountStatus,
                accountStatusColor(state.accountState),
                state.accountState is CloudAccountState.Error,
                { onEvent(CloudSyncUiEvent.CopyErrorText(accountStatus)) },
                state.accountState is CloudAccountState.Error,
            )
        }
        // Takes the remaining height and scrolls on its own. The header, actions, direction and
        // account rows stay fixed while long error text scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.spaceMd)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // The sync mode row is never copyable: the flag is false and the copy action does
            // nothing.
            StatusGridRow(
                stringResource(Res.string.cloud_sync_sync_heading),
                syncModeStatusText(state, formatDateTime),
                syncModeStatusColor(state),
                false,
                {},
            )
            // The sync error shows only while the account is connected. Otherwise the account row
            // above carries the failure, so the same problem is not shown twice.
            if (state.syncStatus is SyncStatus.Error &&
                state.accountState is CloudAccountState.Connected
            ) {
                // The copied text includes the localized prefix, matching what the user sees
                // rather than the raw userMessage.
                val syncError = stringResource(
                    Res.string.cloud_sync_status_error,
                    (state.syncStatus as SyncStatus.Error).userMessage,
                )
                CopyableErrorText(
                    text = syncError,
                    style = MaterialTheme.typography.bodySmall,
                ) { onEvent(CloudSyncUiEvent.CopyErrorText(syncError)) }
            }
            // Action messages show whatever the account state is, each copyable as shown.
            state.actionMessage?.let { message ->
                CopyableErrorText(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                ) { onEvent(CloudSyncUiEvent.CopyErrorText(message)) }
            }
        }
    }
}
