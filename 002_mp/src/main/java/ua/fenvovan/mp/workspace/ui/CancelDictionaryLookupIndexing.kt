/*
 * Wraps the coordinator as a no-argument callback that cancels its indexing; wrappers of equal
 * coordinators compare equal.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator

/** Cancels the coordinator's indexing. */
internal data class CancelDictionaryLookupIndexing(private val coordinator: DictionaryLookupIndexingCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.cancel()
    }
}
