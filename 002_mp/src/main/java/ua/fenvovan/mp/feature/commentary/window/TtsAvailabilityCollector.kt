/*
 * Writes each emitted availability flag into the view model's state as ttsAvailable.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TtsAvailabilityCollector(
    private val viewModel: CommentaryWindowViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The update call retries the copy on concurrent change, so other fields' writes survive.
        viewModel.stateFlow.update { state -> state.copy(ttsAvailable = value) }
    }
}
