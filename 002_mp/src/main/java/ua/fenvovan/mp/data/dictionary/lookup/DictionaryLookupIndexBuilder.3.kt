/*
 * Wraps rebuildInternal in a dispatcher switch and an error boundary, forwarding the caller's
 * cancellation poll and progress callback unchanged.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingUpdate

class DictionaryLookupIndexBuilder(
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
) {
    // Runs the indexing on the IO dispatcher; any failure other than cancellation is logged
    // and returned as a Failed outcome.
    suspend fun rebuild(
        isCancelled: () -> Boolean = { false },
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit = {},
    ): DictionaryLookupIndexingOutcome =
        withContext(dispatcherProvider.io) {
            try {
                // With the defaults, the pass is never asked to stop and progress updates are
                // dropped.
                rebuildInternal(isCancelled, onProgress)
            } catch (ex: CancellationException) {
                // This catch must come before the Throwable one, or coroutine cancellation would
                // be swallowed and reported as Failed.
                throw ex
            } catch (ex: Throwable) {
                // Without a logger the failure is still returned, just not logged.
                logger?.log("Dictionaries lookup: rebuild failed: ${ex.message.orEmpty()}")
                DictionaryLookupIndexingOutcome.Failed(ex)
            }
        }
}
