/*
 * Clears the reading-plans view model when the Compose DisposableEffect that returns this result
 * is disposed.
 */
package ua.fenvovan.mp.feature.dashboard

import androidx.compose.runtime.DisposableEffectResult
import ua.fenvovan.mp.feature.readingplan.ReadingPlansViewModel

private class ViewModelClearOnDispose(
    private val viewModel: ReadingPlansViewModel,
) : DisposableEffectResult {

    override fun dispose() {

        viewModel.clear()
    }
}
