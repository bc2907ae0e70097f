/*
 * Callable object that calls the coordinator's showDetail each time it is invoked.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator

private class ShowLookupIndexingDetail(
    private val coordinator: DictionaryLookupIndexingCoordinator
) : () -> Unit {
    override fun invoke() = coordinator.showDetail()
}
