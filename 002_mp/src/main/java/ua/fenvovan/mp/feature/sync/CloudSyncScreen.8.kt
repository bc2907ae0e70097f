package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
private fun CloudSyncActionRow(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
    ) {
        SecondaryActionButton(
            onClick = { onEvent(CloudSyncUiEvent.DisconnectClicked) },
            enabled = state.canDisconnect,
        ) {
            ActionLabel("Disconnect")
        }
        // Pushes the pause and sync buttons to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Grouping these two keeps them on the same line when FlowRow wraps on narrow widths.
        Row(
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sends the inverse of the current paused flag, so each click toggles between paused
            // and resumed.
            SecondaryActionButton(
                onClick = { onEvent(CloudSyncUiEvent.PauseChanged(!state.paused)) },
                enabled = state.canTogglePause,
            ) {
                ActionLabel(if (state.paused) "Resume" else "Pause")
            }
            // One button serves both Sync and Stop. Its event, enabled flag and label all branch
            // on isSyncing(), so the enabled check always matches the event the click sends.
            PrimaryActionButton(
                onClick = {
                    onEvent(
                        if (state.isSyncing()) {
                            CloudSyncUiEvent.StopSyncClicked
                        } else {
                            CloudSyncUiEvent.SyncNowClicked
                        },
                    )
                },
                enabled = if (state.isSyncing()) state.canStopSync else state.canSyncNow,
            ) {
                ActionLabel(if (state.isSyncing()) "Stop" else "Sync")
            }
        }
    }
}
