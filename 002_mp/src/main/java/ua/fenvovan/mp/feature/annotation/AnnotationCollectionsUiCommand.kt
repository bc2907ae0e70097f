/*
 * Lists the one-off commands the annotation collections screen sends to its UI, and because the
 * interface is sealed, a when over them can be exhaustive. ShareCollection holds its archive as a
 * ByteArray, whose default equality is by reference, so it supplies its own equals and hashCode.
 */
package ua.fenvovan.mp.feature.annotation

sealed interface AnnotationCollectionsUiCommand {
    data object Dismiss : AnnotationCollectionsUiCommand
    data class CollectionSelected(val collectionId: String) : AnnotationCollectionsUiCommand
    data class ActiveCollectionIdChanged(val collectionId: String) : AnnotationCollectionsUiCommand
    data class ShareCollection(
        val collectionId: String,
        val archiveFileName: String,
        val zipBytes: ByteArray,
    ) : AnnotationCollectionsUiCommand {
        // Archive bytes are compared by content, not by array reference.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as ShareCollection
            return collectionId == other.collectionId &&
                archiveFileName == other.archiveFileName &&
                zipBytes.contentEquals(other.zipBytes)
        }

        override fun hashCode(): Int {
            var result = collectionId.hashCode()
            result = 31 * result + archiveFileName.hashCode()
            // contentHashCode matches the contentEquals check above, so commands with equal bytes
            // also hash equally.
            result = 31 * result + zipBytes.contentHashCode()
            return result
        }
    }
}
