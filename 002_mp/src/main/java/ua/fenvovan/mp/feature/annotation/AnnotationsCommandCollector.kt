/*
 * Routes each UI command collected from a flow to one outlet. Dismissal, annotation navigation and
 * profile preference updates go to the lambdas supplied by the host. Text and attachment shares go
 * to the textShare port taken from the feature dependencies. Attachment commands are repacked into
 * a ShareAttachment that carries the file name, MIME type and bytes.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.di.AnnotationsFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Dispatches annotation UI commands to the host callbacks and the share port.
 */
internal class AnnotationsCommandCollector(
    private val onDismiss: () -> Unit,
    private val onAnnotationSelected: (BibleReference) -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val dependencies: AnnotationsFeatureDependencies,
) : FlowCollector<AnnotationsUiCommand> {
    /**
     * A flow calls emit once per value, in order, on the collecting coroutine, so each command is
     * handled before the next arrives.
     */
    override suspend fun emit(command: AnnotationsUiCommand) {
        when (command) {
            // Dismiss is matched by equality as a single object, while the other branches use is
            // checks so they can read their payloads.
            AnnotationsUiCommand.Dismiss -> onDismiss()
            is AnnotationsUiCommand.NavigateToAnnotation -> onAnnotationSelected(command.reference)
            is AnnotationsUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
            is AnnotationsUiCommand.ShareText ->
                dependencies.textShare.shareText(command.text, command.subject)
            is AnnotationsUiCommand.ShareAttachment ->
                dependencies.textShare.shareWithAttachment(
                    subject = command.subject,
                    body = command.body,
                    attachment = ShareAttachment(
                        fileName = command.fileName,
                        mimeType = command.mimeType,
                        bytes = command.data,
                    ),
                    chooserTitle = command.chooserTitle,
                )
        }
    }
}
