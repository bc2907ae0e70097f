/*
 * Each invoke forwards to AppGraph.createAnnotationsViewModelInstance, so the graph decides how
 * the view model is built.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.annotation.AnnotationsViewModel

internal class AppGraphAnnotationsViewModelFunction(
    private val receiver: AppGraph,
) : () -> AnnotationsViewModel {
    override fun invoke(): AnnotationsViewModel = receiver.createAnnotationsViewModelInstance()
}
