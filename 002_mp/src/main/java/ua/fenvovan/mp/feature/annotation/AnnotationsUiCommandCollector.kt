/*
 * Sends each AnnotationsUiCommand collected from a flow to its handler: dismissal, navigation and
 * profile-preference updates go to the lambdas passed in, and both share commands go to the
 * dependencies' textShare port.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.di.AnnotationsFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

internal class AnnotationsUiCommandCollector(
    private val onDismiss: () -> Unit,
    private val onAnnotationSelected: (BibleReference) -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val dependencies: AnnotationsFeatureDependencies,
) : FlowCollector<AnnotationsUiCommand> {
    override suspend fun emit(command: AnnotationsUiCommand) {
        // The attachment branch packs the command's fileName, mimeType and data into a
        // ShareAttachment, so data becomes its bytes. The text branch passes text and subject by
        // position.
        when (command) {
            // Dismiss is matched as a single object. Every other case is matched by type with is,
            // so its fields can be read.
            AnnotationsUiCommand.Dismiss -> onDismiss()
            is AnnotationsUiCommand.NavigateToAnnotation -> onAnnotationSelected(command.reference)
            is AnnotationsUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
            is AnnotationsUiCommand.ShareText -> dependencies.textShare.shareText(command.text, command.subject)
            is AnnotationsUiCommand.ShareAttachment -> dependencies.textShare.shareWithAttachment(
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
