/*
 * Adapts AppGraph to a no-argument function type: each invoke delegates to
 * createAnnotationBibleEditorViewModel and returns its result.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.annotation.AnnotationBibleEditorViewModel

internal class AppGraphAnnotationBibleEditorViewModelFunction(
    private val receiver: AppGraph,
) : () -> AnnotationBibleEditorViewModel {
    override fun invoke(): AnnotationBibleEditorViewModel = receiver.createAnnotationBibleEditorViewModel()
}
