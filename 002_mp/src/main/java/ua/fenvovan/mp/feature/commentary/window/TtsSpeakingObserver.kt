/*
 * Feeds the ancillary TTS speaking flow into a TtsSpeakingCollector, and observe suspends until
 * that collection ends.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlinx.coroutines.CoroutineScope

class TtsSpeakingObserver(
    private val viewModel: CommentaryWindowViewModel,
) {
    suspend fun observe(scope: CoroutineScope) {
        viewModel.ancillaryTts.speaking.collect(TtsSpeakingCollector(viewModel))
    }
}
