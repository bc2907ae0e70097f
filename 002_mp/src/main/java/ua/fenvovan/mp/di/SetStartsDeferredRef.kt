/*
 * Callable that passes a flag straight to the dictionary lookup indexing coordinator, setting
 * whether indexing starts deferred.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator

class SetStartsDeferredRef(
    private val coordinator: DictionaryLookupIndexingCoordinator,
) {
    operator fun invoke(value: Boolean) {
        coordinator.setStartsDeferred(value)
    }
}
