/*
 * Mirrors the ancillary TTS highlight range into view-model state, suspending the caller while
 * collection runs.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlinx.coroutines.CoroutineScope

class TtsHighlightObserver(
    private val viewModel: CommentaryWindowViewModel,
) {
    suspend fun observe(scope: CoroutineScope) {
        viewModel.ancillaryTts.highlightPlainTextRange.collect(TtsHighlightRangeCollector(viewModel))
    }
}
