package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_close
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_download_only_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_heading
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_two_way_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_direction_upload_only_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_info
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_download_only
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_two_way
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_sync_mode_upload_only

/**
 * A fixed heading width keeps the direction label starting at the same x position, however long
 * the translated heading is.
 */
private val StatusHeadingColumnWidth = 64.dp

/**
 * This row only shows the current direction and calls onClick; choosing a direction happens in the
 * direction popup.
 */
@Composable
private fun CloudSyncDirectionRow(
    direction: SyncDirection,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // The minimum height keeps the row a usable touch target even when the text is short.
    Row(
        modifier = modifier.fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(Res.string.cloud_sync_direction_heading),
            modifier = Modifier.width(StatusHeadingColumnWidth),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.foreground,
        )
        Text(
            text = syncDirectionLabel(direction),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.foreground,
        )
        // The chevron is decorative, since the row's texts already describe it, so screen readers
        // skip it.
        Icon(
            imageVector = FenvoVanIcons.chevronRight,
            contentDescription = null,
            tint = colors.ancillaryText,
        )
    }
}

// Lets the user pick one of the sync directions; the current one is shown as selected.
@Composable
private fun CloudSyncDirectionPopup(
    direction: SyncDirection,
    onDirectionSelected: (SyncDirection) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    StandardDialog(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
            // Every enum value is offered, in declaration order, and exactly one matches the
            // current direction.
            SyncDirection.entries.forEach { option ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable(role = Role.RadioButton) {
                            // The choice is reported before the dialog closes, so the caller sees
                            // the new direction even if dismissing removes this composable.
                            onDirectionSelected(option)
                            onDismiss()
                        },
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the button takes no clicks of its own; the whole row,
                    // marked with the radio-button role, is the one click and accessibility
                    // target. Giving it a handler would split the row into two targets.
                    RadioButton(selected = option == direction, onClick = null)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = syncDirectionLabel(option),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.foreground,
                        )
                        Text(
                            text = syncDirectionExplanation(option),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.ancillaryText,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun syncDirectionLabel(direction: SyncDirection): String = stringResource(
    when (direction) {
        SyncDirection.TWO_WAY -> Res.string.cloud_sync_sync_mode_two_way
        SyncDirection.UPLOAD_ONLY -> Res.string.cloud_sync_sync_mode_upload_only
        SyncDirection.DOWNLOAD_ONLY -> Res.string.cloud_sync_sync_mode_download_only
    },
)

@Composable
private fun syncDirectionExplanation(direction: SyncDirection): String = stringResource(
    when (direction) {
        SyncDirection.TWO_WAY -> Res.string.cloud_sync_direction_two_way_explanation
        SyncDirection.UPLOAD_ONLY -> Res.string.cloud_sync_direction_upload_only_explanation
        SyncDirection.DOWNLOAD_ONLY -> Res.string.cloud_sync_direction_download_only_explanation
    },
)

@Composable
private fun CloudSyncInfoPopup(onDismiss: () -> Unit) {
    val colors = interfaceStyleColors()
    StandardDialog(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The info icon is decorative; only the close button gets a spoken label.
                Icon(FenvoVanIcons.info, contentDescription = null, tint = colors.foreground)
                Spacer(Modifier.width(UiDimensions.spaceSm))
                // The weighted spacer pushes the close button to the far end of the header row.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(
                        FenvoVanIcons.close,
                        contentDescription = stringResource(Res.string.action_close),
                        tint = colors.foreground,
                    )
                }
            }
            Text(
                text = stringResource(Res.string.cloud_sync_info),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
