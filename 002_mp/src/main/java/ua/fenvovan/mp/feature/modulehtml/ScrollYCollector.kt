/*
 * Passes each value collected from a flow straight to scrollTracker.setScrollYPx, unchanged.
 */
package ua.fenvovan.mp.feature.modulehtml

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollYCollector(private val scrollTracker: ModuleHtmlScrollTracker) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scrollTracker.setScrollYPx(value)
    }
}
