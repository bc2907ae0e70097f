/*
 * Decorates a downstream collector and is run inside the upstream's collect call; a false value
 * ends emit without reaching downstream.
 */
package ua.fenvovan.mp.common.ui.input

import kotlinx.coroutines.flow.FlowCollector

// Пропускает дальше только значения true.
class HideKeyboardOnScrollFilterCollector<T> internal constructor(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
