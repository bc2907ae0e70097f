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
import fenvovan_mp.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Action row for the current cloud sync connection state: cancel while connecting,
// sync / disconnect actions while connected, otherwise a connect action.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CloudSyncActionRow(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit
) {
    // Cancel is checked first, so it wins whenever both showsCancelConnectAction and
    // showsDisconnectAction are true. Exactly one of the three rows is ever shown.
    if (state.showsCancelConnectAction) {
        // With a single child, SpaceBetween places the cancel button at the start edge, while the
        // connect row below pins its button to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SecondaryActionButton(
                enabled = state.canCancelConnect,
                onClick = { onEvent(CloudSyncUiEvent.CancelConnectClicked) },
            ) {
                ActionLabel(stringResource(Res.string.cancel))
            }
        }
    } else if (state.showsDisconnectAction) {
        // FlowRow wraps the three buttons onto more lines when the width runs short. They stay
        // right-aligned, with spaceSm between the wrapped lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            PrimaryActionButton(
                enabled = state.canSync,
                onClick = {
                    onEvent(CloudSyncUiEvent.SyncClicked)
                },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_sync))
            }
            // Sync all uses the same canSync flag as Sync, so the two buttons are always enabled
            // or disabled together.
            SecondaryActionButton(
                enabled = state.canSync,
                onClick = {
                    onEvent(CloudSyncUiEvent.SyncAllClicked)
                },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_sync_all))
            }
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
            PrimaryActionButton(
                enabled = state.canConnect,
                onClick = { onEvent(CloudSyncUiEvent.ConnectClicked) },
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_connect))
            }
        }
    }
}

@Composable
private fun ActionLabel(text: String) {
    // One line with an ellipsis, so a long label cuts short instead of making its button taller.
    Text(
        text = text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
