package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.DisposableEffectResult

/** Closes the verse screen and its editor when the host composable leaves. */
class AnnotationsForVerseDisposer(
    private val viewModel: AnnotationsForVerseViewModel,
    private val editorViewModel: AnnotationBibleEditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Closes the verse ViewModel first, then the editor it hosts, on every dispose.
        viewModel.onEvent(AnnotationsForVerseUiEvent.Close)
        editorViewModel.onEvent(AnnotationBibleEditorUiEvent.Close)
    }
}
