/*
 * Invoke delegates to AppGraph.createReadingPlansViewModelInstance; the class keeps just the graph
 * reference passed at construction.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.readingplan.ReadingPlansViewModel

internal class AppGraphReadingPlansViewModelFunction(
    private val receiver: AppGraph,
) : () -> ReadingPlansViewModel {
    override fun invoke(): ReadingPlansViewModel = receiver.createReadingPlansViewModelInstance()
}
