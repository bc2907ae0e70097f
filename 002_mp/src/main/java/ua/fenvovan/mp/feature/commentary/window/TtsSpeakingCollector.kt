/*
 * Copies each speaking flag the flow emits into view-model state as ttsSpeaking, through an atomic
 * update.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TtsSpeakingCollector(
    private val viewModel: CommentaryWindowViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.stateFlow.update { state -> state.copy(ttsSpeaking = value) }
    }
}
