/*
 * Sends a Close event to the search view model when the disposable effect returning this result
 * leaves composition.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.DisposableEffectResult

private class CloseOnDispose(
    private val viewModel: BibleSearchViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        viewModel.onEvent(BibleSearchUiEvent.Close)
    }

}
