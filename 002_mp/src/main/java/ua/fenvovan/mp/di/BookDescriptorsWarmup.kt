package ua.fenvovan.mp.di

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ждёт окончания первого module-pending-apply'а (не дольше 10 с),
 * затем подготавливает book-descriptors.
 */
internal class BookDescriptorsWarmup(private val graph: AppGraph) {
    suspend fun run() {
        // A timeout only ends the wait; descriptors are prepared either way.
        withTimeoutOrNull(10_000) {
            graph.modulePendingOperationApplier.awaitFirstApplyFinished()
        }
        graph.ensureBookDescriptorsPrepared()
    }
}
