/*
 * Wraps the graph's createReadingPlacesViewModelInstance behind invoke, holding only the AppGraph
 * reference and no state of its own.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.readingplace.ReadingPlacesViewModel

internal class AppGraphReadingPlacesViewModelFunction(
    private val receiver: AppGraph,
) : () -> ReadingPlacesViewModel {
    override fun invoke(): ReadingPlacesViewModel = receiver.createReadingPlacesViewModelInstance()
}
