/*
 * Copies each speaking flag it receives into the view model's state flow as ttsSpeaking,
 * atomically via update.
 */
package ua.fenvovan.mp.feature.dictionary.window

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpeakingCollector(
    private val viewModel: DictionaryWindowViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.stateFlow.update { it.copy(ttsSpeaking = value) }
    }
}
