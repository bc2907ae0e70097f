package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffectResult that closes the remarks review on dispose.
 */
private class RemarksReviewDisposable(
    private val viewModel: RemarksReviewViewModel,
) : DisposableEffectResult {
    /**
     * Leaving the composition sends Close, so the review ends with its screen.
     */
    override fun dispose() {
        viewModel.onEvent(RemarksReviewUiEvent.Close)
    }
}
