package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.DisposableEffectResult

/** Closes the editor when the host composable leaves. */
class AnnotationBibleEditorDisposer(
    private val viewModel: AnnotationBibleEditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Sends Close each time the effect is disposed, whether on leaving composition or on a key
        // change.
        viewModel.onEvent(AnnotationBibleEditorUiEvent.Close)
    }
}
