/*
 * Hosts the memorize collections screen by getting a view model from the dependencies, showing its
 * state in MemorizeCollectionsScreen and sending the screen's events back to it. An Open event
 * goes to the view model for the current active collection id. Its command flow is collected and
 * routed to the host callbacks. Share commands are parked in state, then a composition-scoped
 * effect sends the zip archive through textShare and clears it.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.di.MemorizeFeatureDependencies
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_share_body
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_share_subject

@Composable
public fun MemorizeCollectionsHost(
    dependencies: MemorizeFeatureDependencies,
    hostSize: IntSize,
    activeCollectionId: String,
    onCollectionSelected: (String) -> Unit,
    onActiveCollectionIdChanged: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies, so recompositions reuse one view model until a different dependencies
    // object arrives.
    val viewModel = remember(dependencies) { dependencies.collectionsViewModel() }
    val state by viewModel.state.collectAsState()
    // Held until composition can resolve the localized subject and body for the share.
    var pendingShare by remember { mutableStateOf<MemorizeCollectionsUiCommand.ShareCollection?>(null) }

    // Runs on first composition and again each time activeCollectionId changes.
    LaunchedEffect(activeCollectionId) {
        viewModel.onEvent(MemorizeCollectionsUiEvent.Open(activeCollectionId))
    }
    // Keyed on the view model, so one collector lives as long as that view model and restarts only
    // when it is replaced.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is MemorizeCollectionsUiCommand.CollectionSelected -> onCollectionSelected(command.collectionId)
                is MemorizeCollectionsUiCommand.ActiveCollectionIdChanged -> onActiveCollectionIdChanged(command.collectionId)
                is MemorizeCollectionsUiCommand.ShareCollection -> pendingShare = command
                MemorizeCollectionsUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    // stringResource is composable and cannot run inside the collector coroutine, hence the detour
    // through state.
    pendingShare?.let { command ->
        val subject = stringResource(Res.string.memorize_collection_share_subject, command.collectionId)
        val body = stringResource(Res.string.memorize_collection_share_body, command.collectionId)
        LaunchedEffect(command) {
            dependencies.textShare.shareWithAttachment(
                subject = subject,
                body = body,
                attachment = ShareAttachment(
                    fileName = command.archiveFileName,
                    mimeType = "application/zip",
                    bytes = command.zipBytes,
                ),
            )
            // Clearing removes this branch from composition, so the next ShareCollection command
            // starts a new effect.
            pendingShare = null
        }
    }

    MemorizeCollectionsScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
    )
}
