/*
 * Sends the Close event to the cross-references view model when the Compose effect is disposed.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.runtime.DisposableEffectResult

private class CloseOnDispose(
    private val viewModel: CrossReferencesForVerseViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onEvent(CrossReferencesForVerseUiEvent.Close)
    }
}
