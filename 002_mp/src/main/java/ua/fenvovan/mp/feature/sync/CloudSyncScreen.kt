/*
 * Builds the cloud sync dialog as two pages inside one TaskDialog: a list of registered cloud
 * providers, and a detail page for the selected provider with connect, pause and sync actions,
 * direction choice and status rows. Every user action leaves as a CloudSyncUiEvent through
 * onEvent, and the next CloudSyncState passed in decides what is drawn, so the composables here
 * hold no sync state themselves. The only local state is a pair of remembered flags on the
 * provider page that open the info and direction popups. formatDateTime is passed down to the sync
 * status text, and onDismiss closes the whole dialog from either page.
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
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_action_connect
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

/** Width of the heading column in the sync status layout. */
private val STATUS_HEADING_COLUMN_WIDTH = 80.dp

/** Minimum height of provider rows. */
private val PROVIDER_ROW_MIN_HEIGHT = 64.dp

/** Indent applied to sync controls. */
private val CLOUD_SYNC_CONTROL_INDENT = UiDimensions.spaceMd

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
    formatDateTime: (Long) -> String = { it.toString() },
) {
    // The content lambda runs with a ColumnScope receiver, which both page composables need
    // because they are ColumnScope extensions that use weight.
    TaskDialog(hostSize = hostSize, onDismissRequest = onDismiss) {
        // Copying the registration into a local val lets the null check below smart-cast it, so
        // the provider page always gets a non-null registration.
        val registration = state.selectedRegistration
        // If page is PROVIDER but no registration is selected, this falls through to the selection
        // page rather than drawing a provider page with nothing to show.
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

// Provider selection page of the cloud sync dialog: a title header followed by a
// scrollable list of registered providers, or a hint when none are registered.
@Composable
private fun ColumnScope.CloudSyncProviderSelectionPage(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    TaskDialogTitleHeader(
        stringResource(Res.string.cloud_sync_title),
        onDismiss,
    )
    // weight(1f) gives this column only the height left under the header, so verticalScroll
    // scrolls within that bound instead of growing the dialog.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        Text(
            text = stringResource(Res.string.cloud_sync_explanation),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
        // The top padding adds to the spacedBy gap, so the gap above the provider heading is twice
        // dialogSectionSpacing.
        Text(
            text = stringResource(Res.string.cloud_sync_provider_section),
            modifier = Modifier.padding(top = UiDimensions.dialogSectionSpacing),
            color = colors.foreground,
            style = MaterialTheme.typography.titleSmall,
        )
        // An empty provider list shows a single hint line instead of rows.
        if (state.providers.isEmpty()) {
            Text(
                text = stringResource(Res.string.cloud_sync_no_providers),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Each registration becomes one row; state.isProviderSelectable decides whether it
                // reacts, and a click sends only the provider type, not the registration object.
                state.providers.forEach { registration ->
                    CloudProviderRow(
                        registration = registration,
                        enabled = state.isProviderSelectable(registration.type),
                        onClick = { onEvent(CloudSyncUiEvent.ProviderSelected(registration.type)) },
                    )
                }
            }
        }
    }
}

/** A row for one cloud provider: its label, optional support text, and a chevron while it is enabled. */
@Composable
private fun CloudProviderRow(
    registration: CloudProviderRegistration,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // clickable comes before padding, so the touch target covers the padded area as well; with
    // enabled false the row ignores taps but still draws.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ProviderRowMinHeight)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(start = CloudSyncControlIndent, top = UiDimensions.spaceLg, bottom = UiDimensions.spaceLg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes weight(1f) so the chevron keeps its own width at the end of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            // Disabled rows draw their label in the ancillary text color so they read as inactive.
            Text(
                cloudProviderLabel(registration.type),
                color = if (enabled) colors.foreground else colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null support label skips the second line entirely.
            providerSupportLabel(registration.support)?.let { support ->
                Text(support, color = colors.ancillaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The chevron only appears on rows that can be tapped and is decorative, so it has no
        // content description.
        if (enabled) {
            Icon(FenvoVanIcons.chevronRight, contentDescription = null, tint = colors.ancillaryText)
        }
    }
}

/**
 * Minimum height applied to each provider row in CloudProviderRow.
 */
private val ProviderRowMinHeight: Dp = 52.dp

/**
 * Start padding applied to each provider row in CloudProviderRow.
 */
private val CloudSyncControlIndent: Dp = 40.dp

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
    // Popup visibility is remembered locally and not kept in CloudSyncState, so it resets whenever
    // this page leaves composition.
    var showInfo by remember { mutableStateOf(false) }
    var showDirection by remember { mutableStateOf(false) }
    // The help button is built once and placed in whichever header variant is chosen below, so
    // both variants show it.
    val issueButton: @Composable () -> Unit = {
        IconButton(onClick = { showInfo = true }) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.HelpOutline,
                contentDescription = stringResource(Res.string.cloud_sync_info_issue_description),
                tint = colors.foreground,
            )
        }
    }
    // With a way back, the header's back action sends BackToProviderSelection instead of
    // navigating locally, and the close button sits in the actions beside the help button.
    if (state.canReturnToProviderSelection) {
        TaskDialogBackHeader(
            title = title,
            onBack = { onEvent(CloudSyncUiEvent.BackToProviderSelection) },
            actions = {
                issueButton.invoke()
                TaskDialogCloseIconButton(onDismiss)
            },
        )
    } else {
        // Without a way back, the header carries the title, the dismiss action and the help
        // button.
        TaskDialogTitleHeader(
            title = title,
            onDismiss = onDismiss,
            actions = { issueButton() },
        )
    }
    if (showInfo) {
        CloudSyncInfoPopup(onDismiss = { showInfo = false })
    }
    if (showDirection) {
        // A choice in the popup is sent as DirectionChanged; the shown selection only moves once
        // the parent passes in a new state.direction.
        CloudSyncDirectionPopup(
            direction = state.direction,
            onDirectionSelected = { onEvent(CloudSyncUiEvent.DirectionChanged(it)) },
            onDismiss = { showDirection = false },
        )
    }
    // weight(1f) makes this column fill the height below the header so the inner scrolling column
    // has a bound.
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
        // Tapping the direction row only opens the popup; the direction itself changes through the
        // popup's event.
        CloudSyncDirectionRow(
            state.direction,
            onClick = { showDirection = true },
            modifier = Modifier.padding(top = UiDimensions.dialogSectionSpacing),
        )
        // The account text is computed once so the copied text matches the displayed text exactly.
        val accountStatus = accountStatusText(state.accountState)
        Box(modifier = Modifier.padding(top = UiDimensions.spaceMd)) {
            // Both Boolean arguments are true only when the account state is Error, and the lambda
            // copies the same accountStatus text that is shown.
            StatusGridRow(
                stringResource(Res.string.cloud_sync_account_heading),
                accountStatus,
                accountStatusColor(state.accountState),
                state.accountState is CloudAccountState.Error,
                { onEvent(CloudSyncUiEvent.CopyErrorText(accountStatus)) },
                state.accountState is CloudAccountState.Error,
            )
        }
        // Only this inner column scrolls, so long error or action messages scroll while the
        // actions, direction and account rows stay in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.spaceMd)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // The sync row passes false and an empty lambda, so it offers no copy action.
            StatusGridRow(
                stringResource(Res.string.cloud_sync_sync_heading),
                syncModeStatusText(state, formatDateTime),
                syncModeStatusColor(state),
                false,
                {},
            )
            // A sync error is only shown while the account is Connected; in any other account
            // state only the account row reports a problem.
            if (state.syncStatus is SyncStatus.Error &&
                state.accountState is CloudAccountState.Connected
            ) {
                // The is check above lets userMessage be read from the Error status, and it is
                // wrapped in the formatted error string.
                val syncError = stringResource(
                    Res.string.cloud_sync_status_error,
                    state.syncStatus.userMessage,
                )
                // The copy lambda sends the formatted syncError, the same string drawn on screen.
                CopyableErrorText(
                    text = syncError,
                    style = MaterialTheme.typography.bodySmall,
                ) { onEvent(CloudSyncUiEvent.CopyErrorText(syncError)) }
            }
            // An action message is optional; when present it is shown and copyable the same way as
            // the sync error.
            state.actionMessage?.let { message ->
                CopyableErrorText(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                ) { onEvent(CloudSyncUiEvent.CopyErrorText(message)) }
            }
        }
    }
}

/**
 * Fixed width of the heading column in CloudSyncDirectionRow, so the direction value starts at the
 * same x position.
 */
private val StatusHeadingColumnWidth = 64.dp

/**
 * A tappable row showing the direction heading, the current direction label and a chevron; its
 * minimum height is the touch target size and the whole row is the click area.
 */
@Composable
private fun CloudSyncDirectionRow(
    direction: SyncDirection,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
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
    // The popup is its own dialog over the task dialog and closes through onDismiss, which the
    // caller wires to reset showDirection.
    StandardDialog(onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
            // Options come from SyncDirection.entries, so every enum value is listed in
            // declaration order.
            SyncDirection.entries.forEach { option ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable(role = Role.RadioButton) {
                            // The choice is sent before the popup closes, so the event goes out
                            // even though the popup leaves composition right after.
                            onDirectionSelected(option)
                            onDismiss()
                        },
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection compares each option with the direction passed in, so exactly one
                    // option is marked when the passed direction is one of the entries.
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

/**
 * Maps a direction to its label resource; the when is exhaustive over SyncDirection, so a new enum
 * value must be added here before this compiles.
 */
@Composable
internal fun syncDirectionLabel(direction: SyncDirection): String = stringResource(
    when (direction) {
        SyncDirection.TWO_WAY -> Res.string.cloud_sync_sync_mode_two_way
        SyncDirection.UPLOAD_ONLY -> Res.string.cloud_sync_sync_mode_upload_only
        SyncDirection.DOWNLOAD_ONLY -> Res.string.cloud_sync_sync_mode_download_only
    },
)

/**
 * Maps a direction to its explanation resource, exhaustive over SyncDirection in the same way as
 * syncDirectionLabel.
 */
@Composable
internal fun syncDirectionExplanation(direction: SyncDirection): String = stringResource(
    when (direction) {
        SyncDirection.TWO_WAY -> Res.string.cloud_sync_direction_two_way_explanation
        SyncDirection.UPLOAD_ONLY -> Res.string.cloud_sync_direction_upload_only_explanation
        SyncDirection.DOWNLOAD_ONLY -> Res.string.cloud_sync_direction_download_only_explanation
    },
)

/**
 * Shows the cloud sync info text in a dialog with an info icon and a close button; both the close
 * button and a dismiss request call onDismiss.
 */
@Composable
private fun CloudSyncInfoPopup(onDismiss: () -> Unit) {
    val colors = interfaceStyleColors()
    StandardDialog(onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(FenvoVanIcons.info, contentDescription = null, tint = colors.foreground)
                // A fixed small gap follows the icon, then a weighted spacer pushes the close
                // button to the far end of the row.
                Spacer(Modifier.width(UiDimensions.spaceSm))
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(
                        FenvoVanIcons.close,
                        contentDescription = stringResource(Res.string.action_close),
                        tint = colors.foreground,
                    )
                }
            }
            // The info text uses the body style without an explicit color, unlike the other texts
            // in this file.
            Text(
                text = stringResource(Res.string.cloud_sync_info),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Draws the connect or disconnect control, then the pause and sync controls, each enabled by its
 * own CloudSyncState flag and each sending one event.
 */
@Composable
private fun CloudSyncActionRow(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
) {
    // FlowRow wraps its children onto a new line when the dialog is too narrow to fit them side by
    // side.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
    ) {
        // Cancel while connecting, disconnect while connected, otherwise connect.
        if (state.showsCancelConnectAction) {
            SecondaryActionButton(
                onClick = { onEvent(CloudSyncUiEvent.CancelConnectClicked) },
                enabled = state.canCancelConnect,
            ) {
                ActionLabel(stringResource(Res.string.cancel))
            }
        } else if (!state.showsDisconnectAction) {
            PrimaryActionButton(
                onClick = { onEvent(CloudSyncUiEvent.ConnectClicked) },
                enabled = state.canConnect,
            ) {
                ActionLabel(stringResource(Res.string.cloud_sync_action_connect))
            }
        } else {
            SecondaryActionButton(
                onClick = { onEvent(CloudSyncUiEvent.DisconnectClicked) },
                enabled = state.canDisconnect,
            ) {
                ActionLabel("Disconnect")
            }
        }
        // Pushes the pause and sync buttons to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Pause and sync sit in their own Row so they wrap together as one unit in the FlowRow.
        Row(
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The event carries the inverted flag: with paused true the button reads Resume and
            // sends PauseChanged(false).
            SecondaryActionButton(
                onClick = { onEvent(CloudSyncUiEvent.PauseChanged(!state.paused)) },
                enabled = state.canTogglePause,
            ) {
                ActionLabel(if (state.paused) "Resume" else "Pause")
            }
            // One button serves both stop and sync; with isSyncing true it sends StopSyncClicked
            // and is enabled by canStopSync, otherwise it sends SyncNowClicked and uses
            // canSyncNow.
            PrimaryActionButton(
                onClick = {
                    onEvent(
                        if (state.isSyncing) {
                            CloudSyncUiEvent.StopSyncClicked
                        } else {
                            CloudSyncUiEvent.SyncNowClicked
                        },
                    )
                },
                enabled = if (state.isSyncing) state.canStopSync else state.canSyncNow,
            ) {
                ActionLabel(if (state.isSyncing) "Stop" else "Sync")
            }
        }
    }
}
