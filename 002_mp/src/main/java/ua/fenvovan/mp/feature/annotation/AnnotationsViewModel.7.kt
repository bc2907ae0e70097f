/*
 * Runs the annotation screen's category deletion and annotation editor by rewriting an
 * AnnotationsState held in a MutableStateFlow through updateState, and launches repository writes
 * and verse text loading on a shared coroutine scope. The lateinit fields must be assigned before
 * any of these methods runs, or Kotlin throws UninitializedPropertyAccessException. In the editor
 * flow, startAddAnnotation or startEditAnnotation seeds the draft, and the position picker changes
 * its range through toNative with the draft's versificationId. refreshEditorRangeUi then rebuilds
 * the range labels through toCurrentReference and starts a cancellable preview load. Deleting a
 * category replaces the cached collection, fixes the filter and rebuilds the list.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.annotation.AnnotationActiveCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

class AnnotationsViewModel(
    private val repository: AnnotationCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val now: () -> String,
) {
    private lateinit var scope: CoroutineScope
    private lateinit var stateFlow: MutableStateFlow<AnnotationsState>
    private lateinit var profilePrefs: ProfilePrefs
    private lateinit var moduleAbbreviation: String
    /**
     * Used as the default place for a new annotation and as the picker's first fallback; null is
     * allowed.
     */
    private var currentReference: BibleReference? = null
    /**
     * Cached collection; while it is null, adding falls back to the "default" category, and
     * editing or saving does nothing.
     */
    private var collection: AnnotationCollection? = null
    private lateinit var bookAbbreviationByNumber: Map<Int, String>
    /**
     * Kept so that each new preview request cancels the one still running.
     */
    private var versePreviewJob: Job? = null

    private fun requestDeleteCategory(categoryId: String) {
        // The "default" category can never be queued for deletion.
        if (categoryId == "default") return
        updateState { state -> requestDeleteCategoryState(categoryId, state) }
    }

    private fun confirmDeleteCategory(deleteAnnotations: Boolean) {
        // Acts only after requestDeleteCategory set a pending id; otherwise there is nothing to
        // confirm.
        val categoryId = stateFlow.value.categoryPendingDeleteId ?: return
        scope.launch {
            // The repository's result replaces the cache, so later lookups and rebuildItems no
            // longer see the category.
            collection = repository.deleteCategory(
                collectionId = stateFlow.value.collectionId,
                categoryId = categoryId,
                deleteAnnotations = deleteAnnotations,
                now = now(),
            )
            invalidateUsageCounts()
            // If the deleted category was the active filter, the filter falls back to "all";
            // deleting any other category keeps the current filter.
            val nextFilter = if (stateFlow.value.selectedCategoryId == categoryId) {
                "all"
            } else {
                stateFlow.value.selectedCategoryId
            }
            updateState { state ->
                state.copy(
                    selectedCategoryId = nextFilter,
                    isCategoryEditorOpen = false,
                    categoryPendingDeleteId = null,
                )
            }
            // Preferences are written only when the filter actually differs from the stored one.
            if (nextFilter != profilePrefs.annotation.categoryId) {
                persistListPrefs(nextFilter, stateFlow.value.sorting)
            }
            // Runs last so the rebuilt list uses both the new collection and the final filter.
            rebuildItems()
        }
    }

    private fun startAddAnnotation() {
        markEditorHold()
        val annotationCollection = collection
        // With a loaded collection, the category comes from the last used and the selected ids;
        // without one it is "default".
        val categoryId = annotationCollection
            ?.let {
                AnnotationActiveCategory.resolveNewAnnotationCategoryId(
                    lastCategoryId = profilePrefs.annotation.lastCategoryId,
                    selectedCategoryId = stateFlow.value.selectedCategoryId,
                    collection = it,
                )
            } ?: "default"
        val category = collection?.category(categoryId)
        val place = currentReference
        // Applied as two separate updates in this order, and the second sees the state the first
        // produced.
        updateState { state -> startAddAnnotationPrepared(categoryId, category, place, state) }
        updateState { state -> startAddAnnotationCleared(state) }
        refreshEditorRangeUi()
    }

    private fun startEditAnnotation(annotationId: String) {
        // An unknown id or a missing collection returns before the editor hold is set, so nothing
        // changes.
        val annotationCollection = collection ?: return
        val annotation = annotationCollection.annotation(annotationId) ?: return
        markEditorHold()
        updateState { state -> startEditAnnotationPrepared(annotation, state) }
        updateState { state -> startEditAnnotationCleared(state) }
        refreshEditorRangeUi()
    }

    private fun openPositionPicker(target: AnnotationPositionPickerTarget) {
        val draft = stateFlow.value.annotationDraft
        val reference = when (target) {
            AnnotationPositionPickerTarget.FROM -> draft.let {
                // Opens at the draft's start only when book, chapter and verse are all positive;
                // otherwise it opens at the current reference, or at a fixed start.
                if (it.bookNumber > 0 && it.startChapter > 0 && it.startVerse > 0) {
                    toCurrentReference(
                        bookNumber = it.bookNumber,
                        chapterNumber = it.startChapter,
                        verseNumber = it.startVerse,
                        versificationId = it.versificationId,
                    )
                } else {
                    // Fallback start position when there is no current reference
                    currentReference ?: BibleReference(bookNumber = 10, chapterNumber = 1, verseNumber = 1)
                }
            }
            AnnotationPositionPickerTarget.TO -> draft.let {
                // With no book chosen, the end picker does not open at all.
                if (it.bookNumber <= 0) return
                // A zero end falls back to the start, so a draft at 3:16 with end 0:0 opens the
                // picker at 3:16.
                toCurrentReference(
                    bookNumber = it.bookNumber,
                    chapterNumber = it.endChapter.takeIf { chapter -> chapter > 0 } ?: it.startChapter,
                    verseNumber = it.endVerse.takeIf { verse -> verse > 0 } ?: it.startVerse,
                    versificationId = it.versificationId,
                )
            }
        }
        updateState { state -> openPositionPickerState(target, reference, state) }
    }

    private fun applyPickedPosition(reference: BibleReference) {
        val target = stateFlow.value.positionPickerTarget ?: return
        val draft = stateFlow.value.annotationDraft
        // The picked reference is converted with the draft's versificationId, so comparisons below
        // use the draft's own numbering.
        val native = versificationCoordinator.currentVersification.toNative(
            reference,
            draft.versificationId,
        )
        val nextDraft = when (target) {
            AnnotationPositionPickerTarget.FROM -> {
                val endChapter = draft.endChapter
                val endVerse = draft.endVerse
                // A new start after the old end, or in another book, resets the end to the start:
                // with end 3:10, picking 3:16 gives 3:16–3:16. Otherwise the end is kept but
                // raised to at least 1.
                val crossedStartBoundary = endChapter < native.chapterNumber ||
                    (endChapter == native.chapterNumber && endVerse < native.verseNumber) ||
                    draft.bookNumber != native.bookNumber
                draft.copy(
                    bookNumber = native.bookNumber,
                    startChapter = native.chapterNumber,
                    startVerse = native.verseNumber,
                    endChapter = if (crossedStartBoundary) native.chapterNumber else endChapter.coerceAtLeast(1),
                    endVerse = if (crossedStartBoundary) native.verseNumber else endVerse.coerceAtLeast(1),
                )
            }
            AnnotationPositionPickerTarget.TO -> {
                // Counts only within the same book; a change of book is caught by differentBook.
                val endsBeforeStart = native.bookNumber == draft.bookNumber && (
                    native.chapterNumber < draft.startChapter ||
                        (native.chapterNumber == draft.startChapter && native.verseNumber < draft.startVerse)
                )
                val differentBook = draft.bookNumber > 0 && native.bookNumber != draft.bookNumber
                val incompleteStart = draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0
                when {
                    // Any of these cases collapses the range to the single picked verse. For
                    // example, with start 5:1, picking 4:20 gives 4:20–4:20.
                    incompleteStart || endsBeforeStart || differentBook -> draft.copy(
                        bookNumber = native.bookNumber,
                        startChapter = native.chapterNumber,
                        startVerse = native.verseNumber,
                        endChapter = native.chapterNumber,
                        endVerse = native.verseNumber,
                    )
                    else -> draft.copy(
                        endChapter = native.chapterNumber,
                        endVerse = native.verseNumber,
                    )
                }
            }
        }
        updateState { state -> applyPickedPositionState(nextDraft, state) }
        refreshEditorRangeUi()
    }

    private fun refreshEditorRangeUi() {
        val draft = stateFlow.value.annotationDraft
        // An incomplete start clears the labels and skips the preview.
        if (draft.bookNumber <= 0 || draft.startChapter <= 0 || draft.startVerse <= 0) {
            updateState { state -> refreshEditorRangeUiCleared(state) }
            return
        }
        val start = toCurrentReference(
            bookNumber = draft.bookNumber,
            chapterNumber = draft.startChapter,
            verseNumber = draft.startVerse,
            versificationId = draft.versificationId,
        )
        // If no abbreviation is known, the book number itself is shown.
        val bookLabel = bookAbbreviationByNumber[start.bookNumber] ?: start.bookNumber.toString()
        val hasEnd = draft.endChapter > 0 && draft.endVerse > 0
        val end = if (hasEnd) {
            toCurrentReference(
                bookNumber = draft.bookNumber,
                chapterNumber = draft.endChapter,
                verseNumber = draft.endVerse,
                versificationId = draft.versificationId,
            )
        } else {
            null
        }
        // The end label leaves out the book because the range stays in one book; a null verse
        // shows as 1, and a missing end gives an empty label.
        updateState { state ->
            refreshEditorRangeUiLabels(
                fromLabel = "$bookLabel ${start.chapterNumber}:${start.verseNumber ?: 1}",
                toLabel = if (end != null) "${end.chapterNumber}:${end.verseNumber ?: 1}" else "",
                state,
            )
        }
        loadVersePreview(draft)
    }

    private fun loadVersePreview(draft: AnnotationsAnnotationDraft) {
        // Cancelled before the checks, so an invalid draft also stops a stale preview before the
        // preview is cleared.
        versePreviewJob?.cancel()
        // A blank module is treated the same as having no module.
        val module = moduleAbbreviation.takeIf { it.isNotBlank() }
        if (module == null || draft.bookNumber <= 0 || draft.startChapter <= 0 ||
            draft.startVerse <= 0 || draft.endChapter <= 0 || draft.endVerse <= 0
        ) {
            updateState { state -> loadVersePreviewCleared(state) }
            return
        }
        versePreviewJob = scope.launch {
            val preview = buildVersePreviewText(module, draft)
            // Clears the loading flag together with setting the text.
            updateState { state -> state.copy(versePreviewText = preview, isVersePreviewLoading = false) }
        }
    }

    private suspend fun buildVersePreviewText(
        module: String,
        draft: AnnotationsAnnotationDraft,
    ): String {
        val spans = verseListPlainTextLoader.loadSpansForNativeRange(
            moduleAbbreviation = module,
            startBookNumber = draft.bookNumber,
            startChapterNumber = draft.startChapter,
            startVerseNumber = draft.startVerse,
            endChapterNumber = draft.endChapter,
            endVerseNumber = draft.endVerse,
            versificationId = draft.versificationId,
            inlineNumbering = verseInlineNumbering(),
        )
        return BibleVerseListTextSpan.plainText(spans)
    }

    private fun saveAnnotation() {
        val draft = stateFlow.value.annotationDraft
        if (!stateFlow.value.annotationEditorCanSave) return
        collection?.category(draft.categoryId) ?: return
        // A new annotation always counts as an explicit pick. An edit counts only if its category
        // differs from the initial draft's, for example after moving it from "default" to another
        // category.
        val categoryWasPickedExplicitly = draft.id == null ||
            draft.categoryId != stateFlow.value.annotationDraftInitial?.categoryId
        scope.launch {
            // The draft read before launch is the one saved, so edits made after this call do not
            // affect the save.
            saveAnnotationUpdate(draft = draft, categoryWasPickedExplicitly = categoryWasPickedExplicitly)
        }
    }
}
