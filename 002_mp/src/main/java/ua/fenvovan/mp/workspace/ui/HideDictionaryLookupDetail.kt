/*
 * Wraps the coordinator as a no-argument callback that hides its detail dialog; wrappers of equal
 * coordinators compare equal.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator

/** Hides the coordinator's detail dialog. */
internal data class HideDictionaryLookupDetail(private val coordinator: DictionaryLookupIndexingCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.hideDetail()
    }
}
