package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_explanation
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_no_providers
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_section
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_title

// Provider selection page of the cloud sync dialog: a title header followed by a
// scrollable list of registered providers, or a hint when none are registered.
@Composable
private fun ColumnScope.CloudSyncProviderSelectionPage(
    state: CloudSyncState,
    onEvent: (CloudSyncUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // The header is kept outside the scrolling column so its dismiss action stays reachable.
    TaskDialogTitleHeader(
        stringResource(Res.string.cloud_sync_title),
        onDismiss,
    )
    // weight(1f) gives this column only the height left under the header. The scroll then has a
    // bounded height, so the header stays in place while only the content scrolls.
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
        // This top padding adds to the spacedBy gap, so the section title sits twice the section
        // spacing below the explanation.
        Text(
            text = stringResource(Res.string.cloud_sync_provider_section),
            modifier = Modifier.padding(top = UiDimensions.dialogSectionSpacing),
            color = colors.foreground,
            style = MaterialTheme.typography.titleSmall,
        )
        if (state.providers.isEmpty()) {
            Text(
                text = stringResource(Res.string.cloud_sync_no_providers),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Rows follow the order of state.providers. A click is only reported as
                // ProviderSelected with the row's type, and the screen state decides what happens
                // next.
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
