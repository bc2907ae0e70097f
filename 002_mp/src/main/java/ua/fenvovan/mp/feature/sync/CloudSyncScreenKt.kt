/*
 * Composable building blocks and text/colour mappers for the cloud sync screen. ActionLabel,
 * StatusGridRow and CopyableErrorText lay out single labels and heading/status rows, and the two
 * rows can end with a copy button. The remaining functions turn provider, account and sync state
 * into localized strings and theme colours. syncModeStatusText combines account connection, the
 * paused flag, any running sync's direction and activity, and the last successful sync time into
 * one status line. syncModeStatusColor colours that line. Each function reads theme colours or
 * string resources, so all of them must run inside composition.
 */
package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_copy_error_cd
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.domain.sync.CloudProviderSupport
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncStatus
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_title

/**
 * Holds the text to a single line and ends it with an ellipsis when it does not fit, so a long
 * label cannot make its container taller.
 */
@Composable
internal fun ActionLabel(text: String) {
    Text(
        text = text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A fixed heading width puts every StatusGridRow's status at the same horizontal offset, so
 * stacked rows read as a two-column grid. Headings wider than this wrap onto more lines instead of
 * moving the status column.
 */
private val StatusHeadingColumnWidth = 180.dp

/**
 * One `<heading> | <status>` row of the cloud sync screen.
 *
 * When [isError] the status is shown as an error message; when [copyable] it ends with a
 * "copy" control that invokes [onCopy].
 */
@Composable
internal fun StatusGridRow(
  heading: String,
  status: String,
  statusColor: Color,
  copyable: Boolean,
  onCopy: () -> Unit,
  isError: Boolean = false,
) {
  // Top alignment keeps the heading level with the first line of a status that wraps. spacedBy
  // puts the same gap between the heading, the status and the optional copy button.
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
  ) {
    Text(
      text = heading,
      modifier = Modifier.width(StatusHeadingColumnWidth),
      style = MaterialTheme.typography.bodyMedium,
      color = interfaceStyleColors().foreground,
    )
    // An error status uses weight with fill = false, so it takes only the width it needs and the
    // copy button sits right after short text. A normal status fills the remaining width, which
    // pushes any copy button to the row's far edge.
    if (isError) {
      ErrorMessage(
        text = status,
        modifier = Modifier.weight(1f, fill = false),
        style = MaterialTheme.typography.bodyMedium,
      )
    } else {
      Text(
        text = status,
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium,
        color = statusColor,
      )
    }
    // The button's content description is always the copy-error resource, even when isError is
    // false.
    if (copyable) {
      SquareIconButton(
        onClick = onCopy,
        imageVector = FenvoVanIcons.copy,
        contentDescription = stringResource(Res.string.cloud_sync_copy_error_cd),
        tint = interfaceStyleColors().ancillaryText,
      )
    }
  }
}

/**
 * An error message with a separate "copy" control beside it that invokes [onCopy].
 */
@Composable
internal fun CopyableErrorText(
  text: String,
  style: TextStyle,
  onCopy: () -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
  ) {
    // With fill = false, a short message keeps the copy button right beside it. A long message is
    // still capped at the remaining width, so it wraps rather than pushing the button out of the
    // row.
    ErrorMessage(
      text = text,
      modifier = Modifier.weight(1f, fill = false),
      style = style,
    )
    SquareIconButton(
      onClick = onCopy,
      imageVector = FenvoVanIcons.copy,
      contentDescription = stringResource(Res.string.cloud_sync_copy_error_cd),
      tint = interfaceStyleColors().ancillaryText,
    )
  }
}

// Label, colour and status-text helpers for the cloud sync screen.
@Composable
internal fun cloudProviderLabel(type: CloudProviderType): String =
    when (type) {
        // The when is an expression with no else branch, so every CloudProviderType must have a
        // case here or the code will not compile.
        CloudProviderType.GOOGLE_DRIVE -> stringResource(Res.string.cloud_sync_provider_google_drive)
        CloudProviderType.I_CLOUD -> stringResource(Res.string.cloud_sync_provider_icloud)
        CloudProviderType.ONE_DRIVE_PERSONAL -> stringResource(Res.string.cloud_sync_provider_onedrive)
        CloudProviderType.DROPBOX -> stringResource(Res.string.cloud_sync_provider_dropbox)
    }

@Composable
internal fun providerSupportLabel(support: CloudProviderSupport): String? =
    when (support) {
        // A ready provider gets no tag. Only providers in the other two support states get a
        // label.
        CloudProviderSupport.READY -> null
        CloudProviderSupport.IMPLEMENTED_NOT_DEBUGGED ->
            stringResource(Res.string.cloud_sync_provider_not_debugged_label)
        CloudProviderSupport.NOT_IMPLEMENTED ->
            stringResource(Res.string.cloud_sync_provider_not_implemented_label)
    }

/**
 * For Connected, a null or blank accountLabel becomes "—", so a label of "  " is shown as the
 * connected resource formatted with "—". For Error, the account's userMessage is placed into the
 * error resource.
 */
@Composable
internal fun accountStatusText(state: CloudAccountState): String =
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
internal fun accountStatusColor(state: CloudAccountState): Color {
    // Reads the theme colours once for all branches of the when below.
    val c = interfaceStyleColors()
    return when (state) {
        is CloudAccountState.Connected -> c.selectionForeground
        is CloudAccountState.Error -> c.foreground
        CloudAccountState.Connecting -> c.foreground
        CloudAccountState.Disconnected -> c.ancillaryText
    }
}

// The sync-status line shows the sync mode (or "none" when not connected, "paused" when
// paused and not syncing). While syncing it appends the current activity; otherwise it
// appends the last successful sync time, if known.
@Composable
internal fun syncModeStatusText(state: CloudSyncState, formatDateTime: (Long) -> String): String {
    // Without a connected account the line is always "none", whatever the paused flag or the sync
    // status says.
    val connected = state.accountState is CloudAccountState.Connected
    if (!connected) return stringResource(Res.string.cloud_sync_sync_mode_none)
    // Paused only wins while no sync is running. With paused = true and a Syncing status, the line
    // still shows the mode and the current activity.
    if (state.paused && state.syncStatus !is SyncStatus.Syncing) {
        return stringResource(Res.string.cloud_sync_sync_mode_paused)
    }
    // A running sync's own direction takes priority over the configured mechanicsDirection, so the
    // mode shows what is actually happening.
    val syncing = state.syncStatus as? SyncStatus.Syncing
    val direction = syncing?.direction ?: state.mechanicsDirection
    val mode = syncDirectionLabel(direction)
    // This is null when no sync is running, because syncing is null and so is its activity.
    val activity = syncActivityText(syncing?.activity)
    // A current activity takes the place of the last-sync time, so the two never appear together.
    // For example, an upload in progress gives "<mode> — <uploading path>" even when
    // lastSuccessfulSyncAtMillis is set.
    if (activity != null) return "$mode — $activity"
    // With no activity, a known time such as 1000 gives "<mode> — <last-sync text with
    // formatDateTime(1000)>". If the time is null, only the mode is returned.
    state.lastSuccessfulSyncAtMillis?.let { at ->
        return "$mode — ${stringResource(Res.string.cloud_sync_last_sync, formatDateTime(at))}"
    }
    return mode
}

// Describes the current activity of a running sync, or null when there is none.
@Composable
private fun syncActivityText(activity: SyncActivity?): String? =
    when (activity) {
        null -> null
        SyncActivity.Preparing -> stringResource(Res.string.cloud_sync_activity_preparing)
        SyncActivity.WaitingForNetwork -> stringResource(Res.string.cloud_sync_activity_waiting_for_network)
        is SyncActivity.PathOp -> {
            // First picks the resource for the operation, then formats it once with the path, so
            // every operation's string receives the path as its argument.
            val id =
                when (activity.operation) {
                    SyncPathOperation.UPLOAD -> Res.string.cloud_sync_activity_uploading
                    SyncPathOperation.DOWNLOAD -> Res.string.cloud_sync_activity_downloading
                    SyncPathOperation.DELETE_REMOTE -> Res.string.cloud_sync_activity_deleting_remote
                    SyncPathOperation.DELETE_LOCAL -> Res.string.cloud_sync_activity_deleting_local
                    SyncPathOperation.MERGE -> Res.string.cloud_sync_activity_merging
                }
            stringResource(id, activity.path)
        }
    }

// The selection accent while connected and not paused, de-emphasised otherwise.
@Composable
internal fun syncModeStatusColor(state: CloudSyncState): Color {
    val c = interfaceStyleColors()
    val connected = state.accountState is CloudAccountState.Connected
    // Unlike syncModeStatusText, a running sync does not override paused here. A paused account in
    // the middle of a sync shows its activity text in the ancillary colour.
    return if (connected && !state.paused) c.selectionForeground else c.ancillaryText
}
