/*
 * Writes each highlight range it receives into window state, where a null value clears the stored
 * ttsHighlightPlainTextRange.
 */
package ua.fenvovan.mp.feature.dictionary.window

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RangeCollector(
    private val viewModel: DictionaryWindowViewModel,
) : FlowCollector<IntRange?> {
    override suspend fun emit(value: IntRange?) {
        viewModel.stateFlow.update { it.copy(ttsHighlightPlainTextRange = value) }
    }
}
