/*
 * Receives lazy-list indexes and reports them as result verse indexes through the callback. It
 * reads the layout from State at each emission, so the latest collapse state applies.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ResultsPaneScrollIndexCollector(
    private val onScrollIndexChanged: (Int) -> Unit,
    private val currentLayout: State<BibleSearchResultBookGroup.Layout?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Report the verse the lazy row shows; without a layout the index passes through.
        onScrollIndexChanged(currentLayout.value?.verseIndexAt(value) ?: value)
    }
}
