/*
 * On disposal, sends the view model a Close event and then clears it, in that order.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.runtime.DisposableEffectResult

private data class StrongNumberUsageDisposableEffect(
    private val viewModel: StrongNumberUsageViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onEvent(StrongNumberUsageUiEvent.Close)
        viewModel.clear()
    }
}
