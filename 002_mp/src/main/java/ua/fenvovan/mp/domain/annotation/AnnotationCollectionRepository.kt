/*
 * Declares the suspending storage operations for annotation collections, each addressed by a
 * collection id: listing, loading, creating, saving, renaming, deleting and reading raw bytes. It
 * also covers edits to categories and annotations inside one collection, and queries by book or by
 * verse span. Every call that changes a collection takes a caller-supplied now string and returns
 * an AnnotationCollection.
 */
package ua.fenvovan.mp.domain.annotation

import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

interface AnnotationCollectionRepository {
    suspend fun listCollectionIds(): List<String>
    suspend fun loadCollection(collectionId: String): SettingsLoadResult<AnnotationCollection>
    /**
     * Unlike loadCollection, this returns an AnnotationCollection directly rather than a
     * SettingsLoadResult. defaultCategoryName falls back to the fixed default category name.
     */
    suspend fun ensureCollection(
        collectionId: String,
        now: String,
        defaultCategoryName: String = AnnotationCategory.DEFAULT_CATEGORY_NAME
    ): AnnotationCollection
    suspend fun saveCollection(
        collection: AnnotationCollection,
        now: String
    ): AnnotationCollection
    suspend fun deleteCollection(collectionId: String)
    suspend fun renameCollection(fromCollectionId: String, toCollectionId: String)
    /** Raw bytes of the collection file; null when the file does not exist. */
    suspend fun readCollectionBytes(collectionId: String): ByteArray?

    suspend fun upsertCategory(
        collectionId: String,
        category: AnnotationCategory,
        now: String
    ): AnnotationCollection

    suspend fun deleteCategory(
        collectionId: String,
        categoryId: String,
        deleteAnnotations: Boolean,
        now: String
    ): AnnotationCollection

    suspend fun upsertAnnotation(
        collectionId: String,
        annotation: Annotation,
        now: String
    ): AnnotationCollection

    suspend fun deleteAnnotation(
        collectionId: String,
        annotationId: String,
        now: String
    ): AnnotationCollection

    /**
     * Takes the classic bookmark data as a JSON string. Like ensureCollection, it lets the caller
     * override the default category name.
     */
    suspend fun importClassicBookmarks(
        classicJson: String,
        collectionId: String,
        now: String,
        defaultCategoryName: String = AnnotationCategory.DEFAULT_CATEGORY_NAME
    ): AnnotationCollection

    suspend fun annotationsInBook(collectionId: String, bookNumber: Int): List<Annotation>
    suspend fun annotationsOverlapping(
        collectionId: String,
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int
    ): List<Annotation>
}
