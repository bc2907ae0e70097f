package ua.fenvovan.mp.feature.sync

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.sync.CloudProviderSupport
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_account_status_connected
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_account_status_connecting
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_account_status_disconnected
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_account_status_error
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_deleting_local
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_deleting_remote
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_downloading
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_merging
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_preparing
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_uploading
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_activity_waiting_for_network
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_last_sync
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_dropbox
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_google_drive
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_icloud
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_not_debugged_label
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_not_implemented_label
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_onedrive
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_none
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_paused

// Label, colour and status-text helpers for the cloud sync screen.
@Composable
private fun cloudProviderLabel(type: CloudProviderType): String =
    when (type) {
        // The when has no else branch, so a new CloudProviderType fails to compile until it is
        // mapped here.
        CloudProviderType.GOOGLE_DRIVE -> stringResource(Res.string.cloud_sync_provider_google_drive)
        CloudProviderType.I_CLOUD -> stringResource(Res.string.cloud_sync_provider_icloud)
        CloudProviderType.ONE_DRIVE_PERSONAL -> stringResource(Res.string.cloud_sync_provider_onedrive)
        CloudProviderType.DROPBOX -> stringResource(Res.string.cloud_sync_provider_dropbox)
    }

@Composable
private fun providerSupportLabel(support: CloudProviderSupport): String? =
    when (support) {
        // Null means no qualifying label is needed for a ready provider.
        CloudProviderSupport.READY -> null
        CloudProviderSupport.IMPLEMENTED_NOT_DEBUGGED ->
            stringResource(Res.string.cloud_sync_provider_not_debugged_label)
        CloudProviderSupport.NOT_IMPLEMENTED ->
            stringResource(Res.string.cloud_sync_provider_not_implemented_label)
    }

/**
 * A connected account with a null or blank label shows a dash in the connected message.
 */
@Composable
private fun accountStatusText(state: CloudAccountState): String =
    when (state) {
        CloudAccountState.Disconnected -> stringResource(Res.string.cloud_sync_account_status_disconnected)
        CloudAccountState.Connecting -> stringResource(Res.string.cloud_sync_account_status_connecting)
        is CloudAccountState.Connected ->
            stringResource(
                Res.string.cloud_sync_account_status_connected,
                state.accountLabel?.takeIf { it.isNotBlank() } ?: "—",
            )
        is CloudAccountState.Error ->
            stringResource(Res.string.cloud_sync_account_status_error, state.userMessage)
    }

// Colour-codes the account line: the selection accent once connected, the normal
// foreground while connecting or on error, and de-emphasised ancillary text when disconnected.
@Composable
private fun accountStatusColor(state: CloudAccountState): Color {
    val c = interfaceStyleColors()
    return when (state) {
        is CloudAccountState.Connected -> c.selectionForeground
        is CloudAccountState.Error -> c.foreground
        // Connecting shares the error colour because neither state is yet usable for sync.
        CloudAccountState.Connecting -> c.foreground
        CloudAccountState.Disconnected -> c.ancillaryText
    }
}

// The sync-status line shows the sync mode (or "none" when not connected, "paused" when
// paused and not syncing). While syncing it appends the current activity; otherwise it
// appends the last successful sync time, if known.
@Composable
private fun syncModeStatusText(state: CloudSyncState, formatDateTime: (Long) -> String): String {
    val connected = state.accountState is CloudAccountState.Connected
    // The disconnected check comes first, so a paused but disconnected account reads as "none",
    // not "paused".
    if (!connected) return stringResource(Res.string.cloud_sync_sync_mode_none)
    // A running sync outranks the paused flag, so a sync still in flight after pausing keeps
    // showing its progress instead of "paused".
    if (state.paused && state.syncStatus !is SyncStatus.Syncing) {
        return stringResource(Res.string.cloud_sync_sync_mode_paused)
    }
    val syncing = state.syncStatus as? SyncStatus.Syncing
    // A running sync reports its own direction; when idle, the configured mechanicsDirection is
    // shown instead.
    val direction = syncing?.direction ?: state.mechanicsDirection
    val mode = syncDirectionLabel(direction)
    val activity = syncActivityText(syncing?.activity)
    // The current activity replaces the last-sync time, so the line never shows both, e.g. "mode —
    // activity" while syncing, "mode — last sync" when idle.
    if (activity != null) return "$mode — $activity"
    state.lastSuccessfulSyncAtMillis?.let { at ->
        return "$mode — ${stringResource(Res.string.cloud_sync_last_sync, formatDateTime(at))}"
    }
    // Reached when idle with no recorded successful sync, so only the mode label is shown.
    return mode
}

// Describes the current activity of a running sync, or null when there is none.
@Composable
private fun syncActivityText(activity: SyncActivity?): String? =
    when (activity) {
        // Covers both an idle state and a running sync that has no activity yet.
        null -> null
        SyncActivity.Preparing -> stringResource(Res.string.cloud_sync_activity_preparing)
        SyncActivity.WaitingForNetwork -> stringResource(Res.string.cloud_sync_activity_waiting_for_network)
        is SyncActivity.PathOp -> {
            val id =
                when (activity.operation) {
                    SyncPathOperation.UPLOAD -> Res.string.cloud_sync_activity_uploading
                    SyncPathOperation.DOWNLOAD -> Res.string.cloud_sync_activity_downloading
                    SyncPathOperation.DELETE_REMOTE -> Res.string.cloud_sync_activity_deleting_remote
                    SyncPathOperation.DELETE_LOCAL -> Res.string.cloud_sync_activity_deleting_local
                    SyncPathOperation.MERGE -> Res.string.cloud_sync_activity_merging
                }
            // The path fills the string's format argument, so every operation's string must accept
            // one.
            stringResource(id, activity.path)
        }
    }

// The selection accent while connected and not paused, de-emphasised otherwise.
@Composable
private fun syncModeStatusColor(state: CloudSyncState): Color {
    val c = interfaceStyleColors()
    val connected = state.accountState is CloudAccountState.Connected
    // Unlike the text, paused always de-emphasises the line, even while a sync is still running.
    return if (connected && !state.paused) c.selectionForeground else c.ancillaryText
}
