/*
 * Collects the ancillary TTS availability flow into view-model state through a
 * TtsAvailabilityCollector, suspending while it runs.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlinx.coroutines.CoroutineScope

class TtsAvailabilityObserver(
    private val viewModel: CommentaryWindowViewModel,
) {
    suspend fun observe(scope: CoroutineScope) {
        viewModel.ancillaryTts.availability.collect(TtsAvailabilityCollector(viewModel))
    }
}
