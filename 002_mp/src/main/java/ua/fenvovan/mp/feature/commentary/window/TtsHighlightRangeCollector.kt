/*
 * Stores each emitted plain-text highlight range in the view model's state.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.ranges.IntRange

class TtsHighlightRangeCollector(
    private val viewModel: CommentaryWindowViewModel,
) : FlowCollector<IntRange?> {
    override suspend fun emit(value: IntRange?) {
        // A null range is stored as is, so the state then holds no range.
        viewModel.stateFlow.update { state ->
            state.copy(ttsHighlightPlainTextRange = value)
        }
    }
}
