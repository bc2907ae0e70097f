/*
 * Wraps AppGraph as a () -> AnnotationCollectionsViewModel, so callers that need only a factory
 * get one without holding the graph.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.annotation.AnnotationCollectionsViewModel

internal class AppGraphAnnotationCollectionsViewModelFunction(
    private val receiver: AppGraph,
) : () -> AnnotationCollectionsViewModel {
    override fun invoke(): AnnotationCollectionsViewModel = receiver.createAnnotationCollectionsViewModel()
}
