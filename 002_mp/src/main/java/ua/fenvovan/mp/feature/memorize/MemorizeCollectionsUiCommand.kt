/*
 * Defines the one-shot commands a collections screen can emit: selecting or activating a
 * collection, sharing a zipped archive, or dismissing.
 */
package ua.fenvovan.mp.feature.memorize

sealed interface MemorizeCollectionsUiCommand {
    data class CollectionSelected(val collectionId: String) : MemorizeCollectionsUiCommand

    data class ActiveCollectionIdChanged(val collectionId: String) : MemorizeCollectionsUiCommand

    data class ShareCollection(
        val collectionId: String,
        val archiveFileName: String,
        val zipBytes: ByteArray,
    ) : MemorizeCollectionsUiCommand {
        /**
         * Compares the byte array by content. Default data-class equality would compare array
         * references, so two identical archives would be unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false
            other as ShareCollection
            return collectionId == other.collectionId &&
                archiveFileName == other.archiveFileName &&
                zipBytes.contentEquals(other.zipBytes)
        }

        /**
         * Uses contentHashCode so the hash stays consistent with the content-based equals.
         */
        override fun hashCode(): Int {
            var result = collectionId.hashCode()
            result = 31 * result + archiveFileName.hashCode()
            result = 31 * result + zipBytes.contentHashCode()
            return result
        }
    }

    data object Dismiss : MemorizeCollectionsUiCommand
}
