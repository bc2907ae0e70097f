/*
 * Applies a partial load result while loading continues.
 */
package ua.fenvovan.mp.feature.crossreference

private suspend fun CrossReferencesForVerseViewModel.reloadLoaded(partial: CrossReferencesForVerseLoaded) {
    applyLoaded(partial, loading = true)
}
