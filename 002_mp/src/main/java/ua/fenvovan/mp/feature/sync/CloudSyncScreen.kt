package ua.fenvovan.mp.feature.sync

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.sync.SyncDirection

/** Width of the heading column in the sync status layout. */
private val STATUS_HEADING_COLUMN_WIDTH = 80.dp

/** Minimum height of provider rows. */
private val PROVIDER_ROW_MIN_HEIGHT = 64.dp

/** Indent applied to sync controls. */
private val CLOUD_SYNC_CONTROL_INDENT = UiDimensions.SpaceMd

/** Maximum height of the info popup text. */
private val INFO_POPUP_TEXT_MAX_HEIGHT = 480.dp

/** Selectable sync directions, in display order. */
private val SYNC_DIRECTION_CHOICES =
    listOf(SyncDirection.TWO_WAY, SyncDirection.UPLOAD_ONLY, SyncDirection.DOWNLOAD_ONLY)

/** Cloud Sync dialog driven by [CloudSyncState]. */
@Composable
fun CloudSyncScreen(
    hostSize: IntSize,
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
    formatDateTime: (Long) -> String = ::defaultFormatDateTime,
) {
    // The dialog's own dismiss request and the content both receive the same onDismiss, so closing
    // from either place reaches the caller through one callback.
    TaskDialog(hostSize = hostSize, onDismissRequest = onDismiss) {
        // formatDateTime is passed through unchanged, so a caller can replace
        // defaultFormatDateTime for every Long value the content formats.
        CloudSyncContent(
            state = state,
            onEvent = onEvent,
            onDismiss = onDismiss,
            formatDateTime = formatDateTime,
        )
    }
}
