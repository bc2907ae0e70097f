/*
 * Builds a category from a draft and name, upserts it and keeps the returned collection before
 * invalidating counts. It then either reopens the annotation editor when resumeAnnotationEditor is
 * set, or dismisses the editor; both paths rebuild items.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.ranges.coerceAtLeast

import ua.fenvovan.mp.domain.annotation.AnnotationCategory

internal suspend fun AnnotationsViewModel.saveCategoryDraft(draft: AnnotationsCategoryDraft, name: String) {
    val id = draft.id ?: newId()
    val category = AnnotationCategory(
        id = id,
        name = name,
        colorIndex = draft.colorIndex.coerceAtLeast(0),
        isDefault = draft.isDefault && id == "default",
        backgroundHighlighting = draft.backgroundHighlighting,
        quickAdding = draft.quickAdding,
        commentsPrecedingByDefault = draft.commentsPrecedingByDefault,
    )
    val saved = repository.upsertCategory(stateFlow.value.collectionId, category, now())
    collection = saved
    invalidateUsageCounts()
    if (stateFlow.value.resumeAnnotationEditor) {
        updateState {
            it.copy(
                categories = saved.categories,
                showDiscardAnnotationChangesConfirm = false,
                editorKind = AnnotationsEditorKind.ANNOTATION,
                annotationDraft = if (draft.id == null) it.annotationDraft.copy(categoryId = id) else it.annotationDraft,
                showDeleteConfirm = false,
                categoryMenuExpanded = false,
            )
        }
        rebuildItems()
    } else {
        dismissEditor()
        rebuildItems()
    }
}
