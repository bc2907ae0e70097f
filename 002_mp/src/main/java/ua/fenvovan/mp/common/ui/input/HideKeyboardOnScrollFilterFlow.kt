/*
 * Filters an upstream Boolean flow down to its true values: each collect call re-collects upstream
 * through a new filtering collector.
 */
package ua.fenvovan.mp.common.ui.input

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HideKeyboardOnScrollFilterFlow internal constructor(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HideKeyboardOnScrollFilterCollector<Boolean>(collector))
    }
}
