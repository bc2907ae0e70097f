package ua.fenvovan.mp.feature.note.editor

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records each emitted scroll position as the last maximized scroll.
 */
internal class ScrollValueCollector(
    private val lastMaximizedScroll: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Only the latest emitted position is kept. Earlier values are overwritten.
        lastMaximizedScroll.intValue = value
    }
}
