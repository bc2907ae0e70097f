package ua.fenvovan.mp.data.annotation.bundled

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.KeyValueStorage
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.annotation.legacy.ClassicBookmarksImporter
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import java.util.concurrent.CancellationException

class BundledAnnotationCollectionSeeder(
    private val repository: AnnotationCollectionRepository,
    private val fileSystem: FileSystem,
    private val keyValueStorage: KeyValueStorage,
    private val source: BundledAnnotationCollectionSource = ComposeBundledAnnotationCollectionSource,
    private val logger: Logger? = null,
    private val collections: List<BundledCollection> = BUNDLED_COLLECTIONS,
) {
    suspend fun seedMissing() {
        // Serialize the whole pass. The flag keys are only written after a collection is confirmed on
        // disk, so two concurrent passes can both read "unseeded" and race on the same JSON file.
        seedingMutex.withLock {
            for (collection in collections) {
                try {
                    seed(collection)
                } catch (cause: Throwable) {
                    // Cancellation must propagate; any other failure is only logged, so the
                    // remaining collections still get seeded.
                    if (cause is CancellationException) throw cause
                    logger?.log(
                        "Bundled annotation collection ${collection.collectionId} seeding failed: " +
                            "${cause.message}",
                    )
                }
            }
        }
    }

    private suspend fun seed(collection: BundledCollection) {
        val flagKey = seededFlagKey(collection.collectionId)
        // Any stored value counts as seeded, so a collection deleted after seeding is not
        // recreated.
        if (keyValueStorage.getString(flagKey) != null) return

        val path = AnnotationPaths.collectionPath(collection.collectionId)
        // An existing file is never overwritten; it only gets flagged below.
        if (!fileSystem.exists(path)) {
            // No flag is written on this path, so a later pass retries once the source yields
            // JSON.
            val classicJson = source.readClassicJson(collection) ?: return
            // Ids restart for each collection, giving "bundled-1", "bundled-2" and so on in import
            // order.
            val idCounter = intArrayOf(0)
            val importer = ClassicBookmarksImporter(newId = {
                idCounter[0] += 1
                "bundled-${idCounter[0]}"
            })
            // Imported entries take the bundled modification time, not the time of seeding.
            val imported = importer.import(
                classicJson = classicJson,
                collectionId = collection.collectionId,
                now = collection.modifiedAt,
            )
            repository.saveCollection(imported, collection.modifiedAt)
            // Stamp the collection file with the bundled modification time.
            fileSystem.setLastModifiedMillis(path, collection.modifiedAtMillis)
            logger?.log("Seeded bundled annotation collection ${collection.collectionId}")
        }

        // Set the flag only after the collection file is confirmed on disk so a failed (or
        // interrupted) write leaves the seeder free to retry on a later pass with no duplicate.
        if (fileSystem.exists(path)) {
            keyValueStorage.putString(flagKey, "1")
        }
    }

    /**
     * modifiedAtMillis is meant to be the same instant as modifiedAt in epoch milliseconds; the
     * first goes into the data, the second onto the file.
     */
    data class BundledCollection(
        val collectionId: String,
        val resourcePath: String,
        /** ISO-8601 modification timestamp of the resource. */
        val modifiedAt: String,
        val modifiedAtMillis: Long,
    )

    companion object {
        fun seededFlagKey(collectionId: String): String = "annotations.bundled_seeded.$collectionId"

        // Only one pass may write at a time; see seedMissing. A single shared mutex covers any number
        // of seeder instances created concurrently.
        private val seedingMutex = Mutex()

        val BUNDLED_COLLECTIONS: List<BundledCollection> = listOf(
            BundledCollection(
                collectionId = "Lena's golden verses",
                resourcePath = "files/bundled-annotations/lenas-golden-verses.mbb.json",
                modifiedAt = "2024-10-06T00:00:00Z",
                modifiedAtMillis = 1_728_172_800_000L,
            ),
        )
    }
}
