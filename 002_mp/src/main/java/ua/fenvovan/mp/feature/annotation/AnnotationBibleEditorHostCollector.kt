/*
 * Turns each command from the editor into a call on the host screen's callbacks, with no state
 * kept between commands; saving and deleting both reach the host through the same onSaved
 * callback.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Collects [AnnotationBibleEditorUiCommand]s and propagates them to the host screen.
 */
internal class AnnotationBibleEditorHostCollector(
    private val onDismiss: () -> Unit,
    private val onSaved: () -> Unit,
    private val onCategoriesChanged: () -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
) : FlowCollector<AnnotationBibleEditorUiCommand> {

    override suspend fun emit(command: AnnotationBibleEditorUiCommand) {
        when (command) {
            AnnotationBibleEditorUiCommand.Dismiss -> onDismiss()
            AnnotationBibleEditorUiCommand.Saved -> onSaved()
            // Deletion reuses onSaved, so the host reacts to a delete exactly as it does to a save
            // and gets no separate signal for it.
            AnnotationBibleEditorUiCommand.Deleted -> onSaved()
            AnnotationBibleEditorUiCommand.CategoriesChanged -> onCategoriesChanged()
            is AnnotationBibleEditorUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
        }
    }
}
