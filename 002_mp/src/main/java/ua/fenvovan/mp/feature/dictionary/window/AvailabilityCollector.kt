/*
 * Copies each TTS availability value it receives into the view model's state flow as ttsAvailable,
 * atomically via update.
 */
package ua.fenvovan.mp.feature.dictionary.window

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AvailabilityCollector(
    private val viewModel: DictionaryWindowViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.stateFlow.update { it.copy(ttsAvailable = value) }
    }
}
