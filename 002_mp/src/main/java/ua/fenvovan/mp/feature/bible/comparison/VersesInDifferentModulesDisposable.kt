package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.runtime.DisposableEffectResult

/** Sends Close to the [VersesInDifferentModulesViewModel] when the effect is disposed. */
class VersesInDifferentModulesDisposable(
    private val viewModel: VersesInDifferentModulesViewModel,
) : DisposableEffectResult {

    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        viewModel.onEvent(VersesInDifferentModulesUiEvent.Close)
    }
}
