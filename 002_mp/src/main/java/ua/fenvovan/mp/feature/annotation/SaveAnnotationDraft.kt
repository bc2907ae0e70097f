/*
 * Turns an annotation draft into a stored annotation, upserts it, then refreshes counts, list
 * prefs and items before closing the editor and scheduling a scroll to it. The collection is
 * replaced before counts are invalidated and items rebuilt, so both see the saved annotation.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.ranges.coerceAtLeast

import ua.fenvovan.mp.domain.annotation.Annotation

internal suspend fun AnnotationsViewModel.saveAnnotationDraft(
    draft: AnnotationsAnnotationDraft,
    categoryPicked: Boolean,
) {
    // Looked up only for drafts with an id while a collection is loaded; null otherwise.
    val existingAnnotation = draft.id?.let { id -> collection?.annotation(id) }
    val annotation = Annotation(
        id = draft.id ?: newId(),
        categoryId = draft.categoryId,
        comment = draft.comment,
        commentIsPreceding = draft.commentIsPreceding,
        bookNumber = draft.bookNumber,
        startChapter = draft.startChapter.coerceAtLeast(1),
        startVerse = draft.startVerse.coerceAtLeast(1),
        endChapter = draft.endChapter.coerceAtLeast(1),
        endVerse = draft.endVerse.coerceAtLeast(1),
        versificationId = draft.versificationId ?: existingAnnotation?.versificationId,
        createdAt = existingAnnotation?.createdAt ?: draft.createdAt,
        modifiedAt = existingAnnotation?.modifiedAt ?: draft.modifiedAt,
    )
    collection = repository.upsertAnnotation(stateFlow.value.collectionId, annotation, now())
    invalidateUsageCounts()
    updateState { it.copy(selectedCategoryId = annotation.categoryId) }
    persistListPrefs(
        categoryId = annotation.categoryId,
        sorting = stateFlow.value.sorting,
        pickedCategoryId = if (categoryPicked) annotation.categoryId else null,
    )
    rebuildItems()
    versePreviewJob?.cancel()
    clearEditorHold()
    // Clears editor, confirm, menu and preview state in one update.
    updateState {
        it.copy(
            selectedCategoryId = annotation.categoryId,
            showDiscardAnnotationChangesConfirm = false,
            editorKind = AnnotationsEditorKind.NONE,
            showDeleteConfirm = false,
            categoryMenuExpanded = false,
            fromLabel = "",
            toLabel = "",
            versePreviewText = "",
            versePreviewLoading = false,
            scheduleScrollToAnnotationId = annotation.id,
        )
    }
}
