/*
 * Shows the cloud sync screen in Compose and connects it to a view model built from the injected
 * dependencies. Host inputs reach the view model as events: an Open event on first composition and
 * whenever the provider ids or OAuth error change, plus separate events for direction and paused.
 * The view model's state is collected for rendering. Its commands go back out through the persist
 * callbacks, so the host keeps the stored preferences.
 */
package ua.fenvovan.mp.feature.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.CloudSyncFeatureDependencies
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_connect_failed
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_provider_not_implemented

@Composable
fun CloudSyncHost(
    dependencies: CloudSyncFeatureDependencies,
    hostSize: IntSize,
    preferredProviderId: String?,
    bootstrapProviderId: String?,
    direction: SyncDirection,
    paused: Boolean,
    oauthErrorMessage: String? = null,
    onProviderPreferenceChanged: (String?) -> Unit,
    onDirectionChanged: (SyncDirection) -> Unit,
    onPausedChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val notImplementedMessage = stringResource(Res.string.cloud_sync_provider_not_implemented)
    val connectFailedMessage = stringResource(Res.string.cloud_sync_connect_failed)
    val initialOpen = CloudSyncUiEvent.Open(
        preferredProviderId = preferredProviderId,
        bootstrapProviderId = bootstrapProviderId,
        direction = direction,
        paused = paused,
        oauthErrorMessage = oauthErrorMessage,
    )
    // The key includes the resolved messages, so a change in localized text builds a fresh view
    // model. initialOpen is only read when this block runs; later host values arrive through the
    // effects below.
    val viewModel = remember(dependencies, notImplementedMessage, connectFailedMessage) {
        dependencies.viewModel(notImplementedMessage, connectFailedMessage, initialOpen)
    }
    val state by viewModel.state.collectAsState()

    // Direction and paused are not keys here. They are read as they are when the ids or error
    // change, and their own changes travel through the next two effects.
    LaunchedEffect(preferredProviderId, bootstrapProviderId, oauthErrorMessage) {
        viewModel.onEvent(
            CloudSyncUiEvent.Open(
                preferredProviderId = preferredProviderId,
                bootstrapProviderId = bootstrapProviderId,
                direction = direction,
                paused = paused,
                oauthErrorMessage = oauthErrorMessage,
            ),
        )
    }

    LaunchedEffect(direction) { viewModel.onEvent(CloudSyncUiEvent.HostDirectionSynced(direction)) }
    LaunchedEffect(paused) { viewModel.onEvent(CloudSyncUiEvent.HostPausedSynced(paused)) }

    // This restarts with each new view model, so a replaced one's commands stop being collected.
    // Each of the three branches forwards to one host callback.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is CloudSyncUiCommand.PersistProviderPreference -> onProviderPreferenceChanged(command.providerId)
                is CloudSyncUiCommand.PersistDirectionPreference -> onDirectionChanged(command.direction)
                is CloudSyncUiCommand.PersistPausedPreference -> onPausedChanged(command.enabled)
            }
        }
    }

    // Close is sent to each view model when it is replaced or when the host leaves composition.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(CloudSyncUiEvent.Close) }
    }

    CloudSyncScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
        formatDateTime = dependencies.formatDateTime,
    )
}
