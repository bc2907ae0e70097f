/*
 * Adapts AppGraph.createMemorizeCollectionsViewModel to the Kotlin function type () ->
 * MemorizeCollectionsViewModel for callers that expect a lambda.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.memorize.MemorizeCollectionsViewModel

internal class AppGraphMemorizeCollectionsViewModelFunction(
    private val receiver: AppGraph,
) : () -> MemorizeCollectionsViewModel {
    override fun invoke(): MemorizeCollectionsViewModel = receiver.createMemorizeCollectionsViewModel()
}
