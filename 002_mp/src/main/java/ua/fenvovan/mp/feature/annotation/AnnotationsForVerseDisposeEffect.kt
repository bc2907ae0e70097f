/*
 * Forwards a Close event first to the verse annotations view model and then to the editor view
 * model when the composition effect is disposed.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.DisposableEffectResult

internal class AnnotationsForVerseDisposeEffect(
    private val viewModel: AnnotationsForVerseViewModel,
    private val editorViewModel: AnnotationBibleEditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onEvent(AnnotationsForVerseUiEvent.Close)
        editorViewModel.onEvent(AnnotationBibleEditorUiEvent.Close)
    }
}
