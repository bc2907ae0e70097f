package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.FenvoVanTheme
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_description
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_last_synced_format
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_not_synced
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_now_button
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_title
import ua.fenvovan.mp.shared.generated.resources.settings_cloud_download
import ua.fenvovan.mp.shared.generated.resources.settings_cloud_upload
import ua.fenvovan.mp.shared.generated.resources.title_message_info

/**
 * Shows either the provider list or one provider's page inside a single TaskDialog. By default
 * timestamps are printed as raw milliseconds unless a formatter is supplied.
 */
@Composable
fun CloudSyncScreen(
    hostSize: DpSize,
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
    formatDateTime: (Long) -> String = { it.toString() },
) {
    TaskDialog(hostSize = hostSize, onDismissRequest = onDismiss) {
        // Copied to a local so the null check below smart-casts it; a PROVIDER page with no
        // selected registration falls through to the provider list.
        val registration = state.selectedRegistration
        // The provider page needs a selected provider; otherwise fall back to the provider list.
        if (state.page == CloudSyncState.Page.PROVIDER && registration != null) {
            CloudSyncProviderPage(
                registration = registration,
                state = state,
                onEvent = onEvent,
                onDismiss = onDismiss,
                formatDateTime = formatDateTime,
            )
        } else {
            CloudSyncProviderSelectionPage(
                state = state,
                onEvent = onEvent,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
private fun ColumnScope.CloudSyncProviderSelectionPage(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = FenvoVanTheme.colors
    CloudTaskDialogContent(
        title = stringResource(Res.string.cloud_sync_title),
        leadingActions = null,
        onClose = onDismiss,
    ) {
        Text(
            text = stringResource(Res.string.cloud_sync_description),
            color = colors.secondaryText,
            style = FenvoVanTheme.typography.windowTitle,
        )
        // With no status there is neither spacer nor text, so the rows follow the description
        // directly.
        state.status?.also { status ->
            Spacer(Modifier.height(8.dp))
            CloudSyncStatusText(status, colors)
        }
        state.registrations.forEach { registration ->
            CloudProviderRow(
                registration = registration,
                enabled = !state.status.isBusy,
                onClick = { onEvent(CloudSyncUiEvent.ProviderSelected(registration)) },
            )
        }
    }
}

@Composable
private fun ColumnScope.CloudSyncProviderPage(
    registration: CloudProviderRegistration,
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
    formatDateTime: (Long) -> String,
) {
    val colors = FenvoVanTheme.colors
    // These flags live only while the provider page is composed. Returning to the provider list
    // discards them, so both overlays start closed the next time the page opens.
    var showInfo by remember { mutableStateOf(false) }
    var showDirection by remember { mutableStateOf(false) }

    // Held as a lambda so the close-button slot can place it before the standard close button.
    val infoButton: @Composable () -> Unit = {
        SquareIconButton(
            onClick = { showInfo = true },
            imageVector = FenvoVanIcons.Info,
            contentDescription = stringResource(Res.string.title_message_info),
            contentColor = colors.foreground,
        )
    }

    CloudTaskDialogContent(
        title = stringResource(registration.provider.title),
        colors = colors,
        verticalArrangement = Arrangement.Top,
        onClose = onDismiss,
    ) {
        AdaptiveTaskDialogMainLayout(
            alignToTop = true,
            dialogPinnedScrollProgress = null,
            mainScreenPrimaryContent = {
                CloudKotlinerText(
                    textResource = registration.provider.description,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (registration.provider.supportsDirection) {
                    Spacer(Modifier.height(4.dp))
                    // Shows the currently chosen direction; tapping it opens the picker panel.
                    CloudSyncDirectionRow(
                        direction = state.direction,
                        onClick = { showDirection = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                state.status?.also { status ->
                    Spacer(Modifier.height(8.dp))
                    CloudSyncStatusText(status, colors)
                }
                Spacer(Modifier.height(16.dp))
                registration.connectionSnapshot?.also { snapshot ->
                    Row(verticalAlignment = Alignment.Top) {
                        CloudProviderIcon(
                            provider = registration.provider,
                            colors = colors,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = snapshot.accountEmail,
                            color = colors.primaryText,
                            style = FenvoVanTheme.typography.text,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            text = stringResource(
                                Res.string.cloud_sync_last_synced_format,
                                snapshot.lastSyncedAtMillis?.let(formatDateTime)
                                    ?: stringResource(Res.string.cloud_sync_not_synced),
                            ),
                            color = colors.secondaryText,
                            style = FenvoVanTheme.typography.text,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Upload and download split the leftover width equally. Sync-now has no
                        // weight and keeps its natural width.
                        Box(Modifier.weight(1f)) {
                            FenvoVanButton(
                                text = stringResource(Res.string.settings_cloud_upload),
                                fillMaxWidth = true,
                                onClick = { onEvent(CloudSyncUiEvent.Upload) },
                                enabled = !state.status.isBusy,
                                colors = colors,
                            )
                        }
                        Box(Modifier.weight(1f)) {
                            FenvoVanButton(
                                text = stringResource(Res.string.settings_cloud_download),
                                fillMaxWidth = true,
                                onClick = { onEvent(CloudSyncUiEvent.Download) },
                                enabled = !state.status.isBusy,
                                colors = colors,
                            )
                        }
                        FenvoVanButton(
                            text = stringResource(Res.string.cloud_sync_now_button),
                            onClick = { onEvent(CloudSyncUiEvent.SyncNow) },
                            enabled = !state.status.isBusy,
                            colors = colors,
                        )
                    }
                } ?: run {
                    Spacer(Modifier.height(16.dp))
                    FenvoVanButton(
                        text = stringResource(registration.provider.accessButtonText),
                        onClick = { onEvent(CloudSyncUiEvent.Connect) },
                        enabled = !state.status.isBusy,
                        containerColor = colors.accentButton,
                        colors = colors,
                    )
                }
            },
            taskDialogCloseButton = {
                infoButton()
                TaskDialogCloseIconButton(onDismiss)
            },
            standardPrimaryContent = null,
        )
    }

    // Overlays are composed after the dialog content, outside the TaskDialog column, so they
    // appear above the page.
    if (showInfo) {
        CloudProviderInfoDialog(
            provider = registration.provider,
            colors = colors,
            onDismiss = { showInfo = false },
        )
    }

    if (showDirection) {
        CloudTaskDialogPanel(onDismiss = { showDirection = false }) {
            CloudSyncDirectionSection(
                onDirectionSelected = { direction -> onEvent(CloudSyncUiEvent.DirectionChanged(direction)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun CloudProviderRow(
    registration: CloudProviderRegistration,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = FenvoVanTheme.colors
    // The whole row is one button, so the icon and title share a single click target.
    FenvoVanButton(
        contentPadding = PaddingValues(8.dp),
        enabled = enabled,
        containerColor = colors.popupButton,
        contentColor = colors.primaryText,
        colors = colors,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(38.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CloudProviderIcon(
                provider = registration.provider,
                colors = colors,
                modifier = Modifier.size(22.dp),
            )
            Text(
                text = stringResource(registration.provider.title),
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                style = FenvoVanTheme.typography.text,
            )
        }
    }
}

@Composable
private fun CloudSyncDirectionSection(
    onDirectionSelected: (SyncDirection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Offers exactly two choices, pull-only and push-only, in that order.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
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

@Composable
private fun CloudSyncDirectionRow(
    direction: SyncDirection,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = FenvoVanTheme.colors
    // The caller's modifier is applied first. `clickable` comes before `height` and `padding`, so
    // the whole 32dp row, start padding included, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .height(32.dp)
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(direction.title),
            color = colors.primaryText,
            style = FenvoVanTheme.typography.text,
        )
    }
}

@Composable
private fun CloudSyncStatusText(status: CloudSyncStatus, colors: InterfaceStyleColors) {
    val messageResource = status.messageResource
    // Arguments are spread into the resource's format placeholders. With no message resource, an
    // empty Text is still laid out.
    val text = messageResource?.let { stringResource(it, *status.messageArguments.toTypedArray()) } ?: ""
    Text(
        text = text,
        color = if (status.indicatesProblem) colors.error else colors.secondaryText,
        style = FenvoVanTheme.typography.text,
    )
}

@Composable
private fun CloudProviderInfoDialog(
    provider: CloudProvider,
    colors: InterfaceStyleColors,
    onDismiss: () -> Unit,
) {
    CloudTaskDialogPanel(onDismiss = onDismiss)
}
