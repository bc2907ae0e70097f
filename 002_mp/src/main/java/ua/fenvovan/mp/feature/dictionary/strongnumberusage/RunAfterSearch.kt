package ua.fenvovan.mp.feature.dictionary.strongnumberusage

/** Runs the post-search hook. */
suspend fun runAfterSearch(afterSearch: suspend () -> Unit) {
    // The caller suspends until the hook returns, and any exception from it propagates.
    afterSearch()
}
