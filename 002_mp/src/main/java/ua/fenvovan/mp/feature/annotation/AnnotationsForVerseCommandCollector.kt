/*
 * Routes commands from the verse screen to the host, one call per command. All commands but one go
 * to constructor callbacks; ShareText goes straight to the text sharer in the injected
 * dependencies. Each call runs inside emit, on whatever coroutine collects the flow.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.di.AnnotationsForVerseFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference

/** Collects [AnnotationsForVerseUiCommand]s emitted by the verse screen and routes them to the host. */
internal class AnnotationsForVerseCommandCollector(
    private val onGoToReference: (BibleReference) -> Unit,
    private val onDismiss: () -> Unit,
    private val onOpenAnnotationEditor: (request: AnnotationBibleCreateRequest, annotationId: String?) -> Unit,
    private val dependencies: AnnotationsForVerseFeatureDependencies,
    private val onOpenAnnotationsForCategory: (String) -> Unit,
    private val onAnnotationsContentChanged: () -> Unit,
) : FlowCollector<AnnotationsForVerseUiCommand> {

    override suspend fun emit(command: AnnotationsForVerseUiCommand) {
        // OpenAnnotationEditor always passes null as the annotationId, so from this path the
        // editor opens with only the command's request and no existing annotation id.
        when (command) {
            is AnnotationsForVerseUiCommand.GoToReference -> onGoToReference(command.reference)
            AnnotationsForVerseUiCommand.Dismiss -> onDismiss()
            is AnnotationsForVerseUiCommand.OpenAnnotationEditor ->
                onOpenAnnotationEditor(command.request, null)
            is AnnotationsForVerseUiCommand.ShareText ->
                dependencies.textShare.shareText(command.text, command.subject)
            is AnnotationsForVerseUiCommand.OpenAnnotationsForCategory ->
                onOpenAnnotationsForCategory(command.categoryId)
            // The command carries no data, so only the signal reaches the host.
            AnnotationsForVerseUiCommand.AnnotationsContentChanged -> onAnnotationsContentChanged()
        }
    }
}
