/*
 * Wraps a DictionaryLookupIndexingCoordinator as a no-argument function that calls its
 * dismissFailure method when invoked.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator

private class DismissFailureAction(
    private val coordinator: DictionaryLookupIndexingCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.dismissFailure()
}
