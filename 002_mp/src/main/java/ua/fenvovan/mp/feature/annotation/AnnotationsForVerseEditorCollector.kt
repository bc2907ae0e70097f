/*
 * Lets the verse screen host the editor. Dismissal, saves and deletes become events on the verse
 * ViewModel, while category and profile changes skip that ViewModel and go to the outer callbacks.
 * Unlike the host collector, a save here does not close anything by itself.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Collects [AnnotationBibleEditorUiCommand]s from the hosted editor and routes them to the
 * verse screen / its own ViewModel.
 */
internal class AnnotationsForVerseEditorCollector(
    private val viewModel: AnnotationsForVerseViewModel,
    private val onAnnotationsContentChanged: () -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
) : FlowCollector<AnnotationBibleEditorUiCommand> {

    override suspend fun emit(command: AnnotationBibleEditorUiCommand) {
        when (command) {
            AnnotationBibleEditorUiCommand.Dismiss ->
                viewModel.onEvent(AnnotationsForVerseUiEvent.DismissEditor)
            // A save and a delete both become EditorContentChanged, so the verse ViewModel handles
            // them the same way.
            AnnotationBibleEditorUiCommand.Saved ->
                viewModel.onEvent(AnnotationsForVerseUiEvent.EditorContentChanged)
            AnnotationBibleEditorUiCommand.Deleted ->
                viewModel.onEvent(AnnotationsForVerseUiEvent.EditorContentChanged)
            // Category changes do not pass through the verse ViewModel; they go only to the outer
            // callback.
            AnnotationBibleEditorUiCommand.CategoriesChanged ->
                onAnnotationsContentChanged()
            is AnnotationBibleEditorUiCommand.UpdateProfileContent ->
                onProfilePrefsChanged(command.content)
        }
    }
}
