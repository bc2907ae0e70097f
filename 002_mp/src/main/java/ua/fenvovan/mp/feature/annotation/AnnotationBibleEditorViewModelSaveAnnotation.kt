/*
 * Builds an Annotation from an editor draft and upserts it into the current collection. It then
 * releases the editor hold, records the category if the user picked one, and sends Saved to the
 * UI.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

private suspend fun AnnotationBibleEditorViewModel.saveAnnotation(
	draft: AnnotationsAnnotationDraft,
	categoryPicked: Boolean,
) {
	// Only a draft with an id looks up its stored annotation. If the collection does not load or
	// lacks that id, existing is null and the draft's values are used.
	val existing = draft.id?.let { id ->
		when (val loaded = repository.loadCollection(stateFlow.value.collectionId)) {
			is SettingsLoadResult.Loaded -> loaded.value.annotation(id)
			else -> null
		}
	}
	// Chapter and verse bounds are clamped to at least 1, so 0 or -3 saves as 1. Stored timestamps
	// win over the draft's, while the draft's versification wins over the stored one.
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
		versificationId = draft.versificationId ?: existing?.versificationId,
		createdAt = existing?.createdAt ?: draft.createdAt,
		modifiedAt = existing?.modifiedAt ?: draft.modifiedAt,
	)
	repository.upsertAnnotation(stateFlow.value.collectionId, annotation, now())
	clearEditorHold()
	// The last category is remembered only when one was explicitly picked.
	if (categoryPicked) {
		rememberLastCategory(draft.categoryId)
	}
	commandsChannel.send(AnnotationBibleEditorUiCommand.Saved)
}
