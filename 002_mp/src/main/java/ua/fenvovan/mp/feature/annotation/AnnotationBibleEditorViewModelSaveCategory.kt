/*
 * Upserts a category built from a draft and caches the collection that the repository returns. It
 * drops the usage-count source, switches the editor back to annotations and sends
 * CategoriesChanged to the UI.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationCategory

private suspend fun AnnotationBibleEditorViewModel.saveCategory(
	draft: AnnotationsCategoryDraft,
	name: String,
) {
	val id = draft.id ?: newId()
	// A negative colorIndex becomes 0. isDefault is kept only when the id is exactly "default".
	val category = AnnotationCategory(
		id = id,
		name = name,
		colorIndex = draft.colorIndex.coerceAtLeast(0),
		isDefault = draft.isDefault && id == "default",
		backgroundHighlighting = draft.backgroundHighlighting,
		quickAdding = draft.quickAdding,
		commentsPrecedingByDefault = draft.commentsPrecedingByDefault,
	)
	val saved = repository.upsertCategory(
		collectionId = stateFlow.value.collectionId,
		category = category,
		now = now(),
	)
	collection = saved
	usageCountsSource = null
	updateState { state ->
		state.copy(
			categories = saved.categories,
			categoryDraft = AnnotationsCategoryDraft(),
			totalAnnotationCount = saved.annotations.size,
			editorKind = AnnotationsEditorKind.ANNOTATION,
			annotationDraft = if (draft.id == null) {
				// A newly created category becomes the annotation draft's category, while editing
				// an existing one leaves the draft alone.
				state.annotationDraft.copy(categoryId = category.id)
			} else {
				state.annotationDraft
			},
			showDeleteCategoryConfirm = false,
		)
	}
	commandsChannel.send(AnnotationBibleEditorUiCommand.CategoriesChanged)
}
