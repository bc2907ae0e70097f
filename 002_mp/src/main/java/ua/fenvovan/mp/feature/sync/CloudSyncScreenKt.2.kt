/*
 * Draws two stateless pieces of the cloud sync screen: a button row for the current connection
 * state and the body of a popup for choosing a SyncDirection. The action row reads only flags from
 * CloudSyncState and reports each click as a CloudSyncUiEvent through onEvent, so the caller owns
 * all state changes. The popup works the same way: it shows the direction it is given and hands a
 * chosen direction or a dismiss request back through its callbacks. Neither composable keeps state
 * of its own.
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

// Losing versions moved out of CloudSyncScreenKt.kt: nothing calls them, and they are written
// against other versions of the types they use.

// Action row for the current cloud sync connection state: cancel while connecting,
// sync / disconnect actions while connected, otherwise a connect action.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CloudSyncActionRow(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit
) {
    // The order of the checks matters. If showsCancelConnectAction and showsDisconnectAction are
    // both true, only the cancel button appears. The connect button is the fallback when neither
    // flag is set.
    if (state.showsCancelConnectAction) {
        // With a single child, SpaceBetween leaves the cancel button at the start edge, unlike the
        // End arrangement the connect row uses.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Whether the button shows and whether it is enabled come from separate flags, so the
            // cancel button can be visible but disabled while canCancelConnect is false.
            SecondaryActionButton(
                enabled = state.canCancelConnect,
                onClick = { onEvent(CloudSyncUiEvent.CancelConnectClicked) },
            ) {
                ActionLabel(stringResource(Res.string.cancel))
            }
        }
    } else if (state.showsDisconnectAction) {
        // FlowRow wraps the three buttons onto more lines when the width runs short. spacedBy with
        // Alignment.End packs each line to the right with spaceMd between buttons, and lines are
        // spaced by spaceSm.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Sync and Sync all are both gated by canSync and differ only in the event they send.
            PrimaryActionButton(
                enabled = state.canSync,
                onClick = {
                    onEvent(CloudSyncUiEvent.SyncClicked)
                },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_sync))
            }
            // This button sends SyncAllClicked rather than SyncClicked, so the caller can handle a
            // full sync separately from the primary sync.
            SecondaryActionButton(
                enabled = state.canSync,
                onClick = {
                    onEvent(CloudSyncUiEvent.SyncAllClicked)
                },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_sync_all))
            }
            // Disconnect has its own canDisconnect gate, so it can stay usable while syncing is
            // unavailable.
            SecondaryActionButton(
                enabled = state.canDisconnect,
                onClick = {
                    onEvent(CloudSyncUiEvent.DisconnectClicked)
                },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_disconnect))
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The connect button is aligned to the end of the row and is enabled only when
            // canConnect is true.
            PrimaryActionButton(
                enabled = state.canConnect,
                onClick = { onEvent(CloudSyncUiEvent.ConnectClicked) },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_connect))
            }
        }
    }
}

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
        // The start and end insets come from different values. The title's text padding and the
        // close button's distance from the edge are therefore set independently.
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
            // weight(1f) gives the title all the width the close button leaves, which pushes the
            // button to the end of the row. The trailing false is passed positionally to
            // StandardDialogTitle.
            StandardDialogTitle(
                text = stringResource(Res.string.cloud_sync_direction_title),
                modifier = Modifier.weight(1f),
                false,
            )
            // Closing only calls onDismiss. Hiding the popup is left to the caller.
            TaskDialogCloseIconButton(
                onClick = onDismiss,
                tint = colors.foreground,
            )
        }
        // Modifier order matters here. heightIn comes before verticalScroll, so the visible area
        // is capped at InfoPopupTextMaxHeight and longer content scrolls. padding comes after
        // verticalScroll, so the padding belongs to the scrolled content and moves with the rows.
        // selectableGroup marks the rows as one radio group for accessibility.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = InfoPopupTextMaxHeight)
                .verticalScroll(rememberScrollState())
                .padding(dialogContentPadding())
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // There is one row per entry in SyncDirectionChoices, and a row is marked selected
            // when it equals direction. If direction is in the list, exactly one row is selected;
            // if it is not, none is. Clicking a row calls onDirectionSelected even when that row
            // is already selected, and the popup does not close itself.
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
