/*
 * Wraps the coordinator as a no-argument callback that dismisses its failure dialog; wrappers of
 * equal coordinators compare equal.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator

/** Dismisses the coordinator's failure dialog. */
internal data class DismissDictionaryLookupFailure(private val coordinator: DictionaryLookupIndexingCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.dismissFailure()
    }
}
