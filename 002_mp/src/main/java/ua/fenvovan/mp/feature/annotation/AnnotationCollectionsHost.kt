/*
 * Hosts the annotation collections screen: it gets a view model from the dependencies, draws its
 * state and sends screen events back to it. One effect collects the view model's one-shot commands
 * and passes each to a caller callback. Share commands are the exception: they are parked in local
 * state until the localized subject and body strings are resolved, and then the zip archive is
 * handed to the text share port.
 */
package ua.fenvovan.mp.feature.annotation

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
import ua.fenvovan.mp.di.AnnotationsFeatureDependencies
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_share_body
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_share_subject

@Composable
fun AnnotationCollectionsHost(
  dependencies: AnnotationsFeatureDependencies,
  hostSize: IntSize,
  activeCollectionId: String,
  mode: AnnotationCollectionsMode? = AnnotationCollectionsMode.MANAGE,
  onCollectionSelected: (String) -> Unit,
  onActiveCollectionIdChanged: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // The view model is created again only when the dependencies instance changes, so changes to the
  // ids, mode or size keep the same one.
  val viewModel = remember(dependencies) { dependencies.collectionsViewModel() }
  val screenState by viewModel.state.collectAsState()
  // The share is kept in composition state because stringResource is composable and cannot be
  // called inside the collect lambda.
  var pendingShare by remember { mutableStateOf<AnnotationCollectionsUiCommand.ShareCollection?>(null) }

  // Open is sent again whenever the view model, the active collection id or the mode changes, not
  // only on first composition.
  LaunchedEffect(viewModel, activeCollectionId, mode) {
    viewModel.onEvent(AnnotationCollectionsUiEvent.Open(activeCollectionId, mode ?: AnnotationCollectionsMode.MANAGE))
  }

  LaunchedEffect(viewModel) {
    viewModel.commands.collect { command ->
      when (command) {
        is AnnotationCollectionsUiCommand.CollectionSelected ->
          onCollectionSelected(command.collectionId)
        is AnnotationCollectionsUiCommand.ActiveCollectionIdChanged ->
          onActiveCollectionIdChanged(command.collectionId)
        is AnnotationCollectionsUiCommand.ShareCollection -> pendingShare = command
        AnnotationCollectionsUiCommand.Dismiss -> onDismiss()
      }
    }
  }

  pendingShare?.let { collection ->
    val subject = stringResource(Res.string.annotations_collection_share_subject, collection.collectionId)
    val body = stringResource(Res.string.annotations_collection_share_body, collection.collectionId)
    // Keyed on the command, so a different share command restarts this effect and cancels a share
    // of the previous one that has not finished.
    LaunchedEffect(collection) {
      dependencies.textShare.shareWithAttachment(
        subject = subject,
        body = body,
        attachment = ShareAttachment(
          fileName = collection.archiveFileName,
          mimeType = "application/zip",
          bytes = collection.zipBytes,
        ),
      )
      // Clearing the command removes this block from composition, so the same share is not sent
      // again.
      pendingShare = null
    }
  }

  AnnotationCollectionsScreen(
    hostSize = hostSize,
    state = screenState,
    onEvent = viewModel::onEvent,
  )
}
