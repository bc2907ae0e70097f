/*
 * Suspending contract to load, invalidate or refresh reference-data snapshots; both load and
 * refresh may return null.
 */
package ua.fenvovan.mp.domain.bible.reference

interface BibleReferenceDataRepository {
    suspend fun loadReferenceData(): BibleReferenceDataSnapshot?
    suspend fun invalidateReferenceData()
    suspend fun refreshReferenceData(): BibleReferenceDataSnapshot?
}
