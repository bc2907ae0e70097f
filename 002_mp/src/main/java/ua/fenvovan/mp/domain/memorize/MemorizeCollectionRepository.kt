/*
 * Suspending storage contract for collections keyed by collection id. Most changing calls take a
 * now string and return the resulting collection. Loading wraps its result in SettingsLoadResult,
 * and raw bytes are available for export-style reads.
 */
package ua.fenvovan.mp.domain.memorize

import ua.fenvovan.mp.domain.memorize.legacy.ClassicMemorizeSnapshot
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

interface MemorizeCollectionRepository {
    suspend fun listCollectionIds(): List<String>

    /**
     * Returns the collection wrapped in SettingsLoadResult rather than a bare MemorizeCollection.
     */
    suspend fun loadCollection(collectionId: String): SettingsLoadResult<MemorizeCollection>

    /**
     * The name argument defaults to MemorizeCollection.DEFAULT_NAME.
     */
    suspend fun ensureCollection(
        collectionId: String,
        now: String,
        name: String = MemorizeCollection.DEFAULT_NAME,
    ): MemorizeCollection

    suspend fun saveCollection(
        collection: MemorizeCollection,
        now: String,
    ): MemorizeCollection

    suspend fun deleteCollection(collectionId: String)

    /**
     * This call takes both the current id and the target id. displayName is optional and defaults
     * to null.
     */
    suspend fun renameCollection(
        fromCollectionId: String,
        toCollectionId: String,
        displayName: String? = null,
        now: String,
    )

    /**
     * The return type is nullable, so callers must handle a null result.
     */
    suspend fun readCollectionBytes(collectionId: String): ByteArray?

    suspend fun upsertPassage(
        collectionId: String,
        passage: MemorizePassage,
        now: String,
    ): MemorizeCollection

    suspend fun deletePassage(
        collectionId: String,
        passageId: String,
        now: String,
    ): MemorizeCollection

    suspend fun setSelectedPassage(
        collectionId: String,
        passageId: String?,
        now: String,
    ): MemorizeCollection

    suspend fun addCompletion(
        collectionId: String,
        completion: ExerciseCompletion,
        now: String,
    ): MemorizeCollection

    /**
     * collectionName defaults to MemorizeCollection.DEFAULT_NAME, the same default that
     * ensureCollection uses.
     */
    suspend fun importClassicSnapshot(
        snapshot: ClassicMemorizeSnapshot,
        collectionId: String,
        now: String,
        collectionName: String = MemorizeCollection.DEFAULT_NAME,
    ): MemorizeCollection

    suspend fun importEncodedCollection(
        collectionId: String,
        encoded: ByteArray,
        now: String,
    ): MemorizeCollection
}
