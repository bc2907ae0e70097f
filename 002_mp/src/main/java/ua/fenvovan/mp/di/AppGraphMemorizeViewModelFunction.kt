/*
 * Delegating factory: every invoke asks AppGraph.createMemorizeViewModelInstance for a
 * MemorizeViewModel and returns it.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.memorize.MemorizeViewModel

internal class AppGraphMemorizeViewModelFunction(
    private val receiver: AppGraph,
) : () -> MemorizeViewModel {
    override fun invoke(): MemorizeViewModel = receiver.createMemorizeViewModelInstance()
}
