/*
 * Quick-adds an annotation over a Bible verse range to a collection. Both public methods first
 * call ensureCollection, then pick the category for a new annotation from the profile's last-used
 * and configured category ids. isQuickAddEnabled reports that category's quickAdding flag.
 * quickAdd builds an annotation with an empty comment in that category, upserts it and returns the
 * collection. The clock and the id generator are constructor parameters, so callers can supply
 * fixed ones.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.time.Clock
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationActiveCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationIds
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class AnnotationBibleQuickAdd(
    private val repository: AnnotationCollectionRepository,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newId: () -> String = { AnnotationIds.newId() },
) {
    suspend fun isQuickAddEnabled(collectionId: String, profilePrefs: ProfilePrefs): Boolean {
        val collection = repository.ensureCollection(collectionId, now())
        val categoryId = AnnotationActiveCategory.resolveNewAnnotationCategoryId(
            lastCategoryId = profilePrefs.annotation.lastCategoryId,
            profileCategoryId = profilePrefs.annotation.categoryId,
            collection = collection,
        )
        // A resolved id that matches no category counts as disabled here, whereas quickAdd falls
        // back to a default category.
        return collection.category(categoryId)?.quickAdding ?: false
    }

    suspend fun quickAdd(
        collectionId: String,
        profilePrefs: ProfilePrefs,
        start: BibleReferenceNative,
        end: BibleReferenceNative,
    ): AnnotationCollection {
        val collection = repository.ensureCollection(collectionId, now())
        val categoryId = AnnotationActiveCategory.resolveNewAnnotationCategoryId(
            lastCategoryId = profilePrefs.annotation.lastCategoryId,
            profileCategoryId = profilePrefs.annotation.categoryId,
            collection = collection,
        )
        // Falls back to the collection's own default and then to the built-in default, so quickAdd
        // still gets a category when the check above would report disabled.
        val category = collection.category(categoryId)
            ?: collection.defaultCategory()
            ?: AnnotationCategory.defaultCategory()
        // Reading the clock once makes createdAt, modifiedAt and the repository's now identical.
        val timestamp = now()
        // The result is the collection as the repository returns it after the upsert.
        return repository.upsertAnnotation(
            collectionId = collectionId,
            annotation = Annotation(
                id = newId(),
                categoryId = category.id,
                comment = "",
                commentIsPreceding = category.commentsPrecedingByDefault,
                bookNumber = start.bookNumber,
                startChapter = start.chapterNumber,
                startVerse = start.verseNumber,
                endChapter = end.chapterNumber,
                endVerse = end.verseNumber,
                versificationId = start.versificationId ?: end.versificationId,
                createdAt = timestamp,
                modifiedAt = timestamp,
            ),
            now = timestamp,
        )
    }
}
