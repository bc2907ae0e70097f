/*
 * Turns AppGraph into a factory function: invoking it calls createAnnotationsForVerseViewModel and
 * hands back that result.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseViewModel

internal class AppGraphAnnotationsForVerseViewModelFunction(
    private val receiver: AppGraph,
) : () -> AnnotationsForVerseViewModel {
    override fun invoke(): AnnotationsForVerseViewModel = receiver.createAnnotationsForVerseViewModel()
}
