/*
 * Keeps the profile preferences and an optional loaded annotation collection in the view model,
 * while top-level helpers each return a copy of the current AnnotationsState with a few fields
 * changed. The annotation editor flow has two steps: a start step fills annotationDraft, then a
 * baseline step stores that draft in highlightedAnnotation, so the baseline must run second. The
 * picker, range-preview and dismiss helpers reset the same fields that their start steps set. The
 * sorting keys and visibleItems read one list item, and visibleItems also reads the state's
 * listInfoType.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Both constructor and collection fields are var, so the preferences given here can be replaced
 * later.
 */
class AnnotationsViewModel(
    private var profilePrefs: ProfilePrefs,
) {
    /**
     * Starts as null, so any reader must handle the case where no collection has been loaded.
     */
    private var collection: AnnotationCollection? = null
}

// Helpers that build new AnnotationsState values for the view model's state updates,
// plus the sorting keys and the searchable texts of a list item.

private fun sortItemsByBookNumber(item: AnnotationsListItem): Comparable<*> =
    item.currentStart.bookNumber

/**
 * A reference with no verse is keyed as verse 0 of its chapter, so chapter 3 with no verse gives
 * ChapterVerseValue.of(3, 0).
 */
private fun sortItemsByVerse(item: AnnotationsListItem): Comparable<*> =
    ChapterVerseValue.of(item.currentStart.chapterNumber, item.currentStart.verseNumber ?: 0)

/**
 * All three keys return Comparable<*>, so they can be passed together to a selector-based
 * comparator such as compareBy.
 */
private fun sortItemsByAnnotationId(item: AnnotationsListItem): Comparable<*> =
    item.annotation.id

// Opening the category editor from the annotation editor remembers to return to it afterwards.
private fun AnnotationsState.startAddCategory(): AnnotationsState =
    copy(
        menuExpanded = false,
        editorKind = AnnotationsEditorKind.CATEGORY,
        editingCategory = AnnotationsCategoryDraft(),
        returnToAnnotationEditor = editorKind == AnnotationsEditorKind.ANNOTATION,
    )

/**
 * The draft copies every category field, including id, unlike startAddCategory whose draft is
 * default-constructed. The return flag is set the same way as in startAddCategory.
 */
private fun AnnotationsState.startEditCategory(category: AnnotationCategory): AnnotationsState =
    copy(
        menuExpanded = false,
        editorKind = AnnotationsEditorKind.CATEGORY,
        editingCategory = AnnotationsCategoryDraft(
            id = category.id,
            name = category.name,
            colorIndex = category.colorIndex,
            backgroundHighlighting = category.backgroundHighlighting,
            quickAdding = category.quickAdding,
            commentsPrecedingByDefault = category.commentsPrecedingByDefault,
            isDefault = category.isDefault,
        ),
        returnToAnnotationEditor = editorKind == AnnotationsEditorKind.ANNOTATION,
    )

/**
 * Only raises the confirmation and records the id; nothing is deleted here.
 */
private fun AnnotationsState.requestDeleteCategory(categoryId: String): AnnotationsState =
    copy(
        confirmCategoryDelete = true,
        pendingCategoryDeleteId = categoryId,
    )

/**
 * A missing place gives book, chapter and verse 0, and a missing verse gives verse 0. Start and
 * end are both taken from the same place, so place 5:7 opens the draft as the range 5:7 to 5:7.
 * commentIsPreceding follows the category default, and is false without a category. The dismiss
 * and delete flags are cleared so they do not carry over from an earlier editor session.
 */
private fun AnnotationsState.startAddAnnotation(
    categoryId: String?,
    category: AnnotationCategory?,
    place: BibleReference?,
    versificationId: String,
    maximizeCommentEntry: Boolean,
): AnnotationsState =
    copy(
        editorKind = AnnotationsEditorKind.ANNOTATION,
        annotationDraft = AnnotationsAnnotationDraft(
            categoryId = categoryId,
            commentIsPreceding = category?.commentsPrecedingByDefault ?: false,
            bookNumber = place?.bookNumber ?: 0,
            startChapter = place?.chapterNumber ?: 0,
            startVerse = place?.verseNumber ?: 0,
            endChapter = place?.chapterNumber ?: 0,
            endVerse = place?.verseNumber ?: 0,
            versificationId = versificationId,
        ),
        pendingEditorDismissHide = false,
        confirmAnnotationDelete = false,
        maximizeCommentEntry = maximizeCommentEntry,
    )

// Keeps the just opened draft to compare later edits against.
private fun AnnotationsState.startAddAnnotationBaseline(): AnnotationsState =
    copy(
        highlightedAnnotation = annotationDraft,
    )

/**
 * Clears the current selection and copies every annotation field, timestamps included, so the
 * draft keeps the id and the creation time.
 */
private fun AnnotationsState.startEditAnnotation(
    annotation: Annotation,
    maximizeCommentEntry: Boolean,
): AnnotationsState =
    copy(
        selectedAnnotationIds = emptySet(),
        editorKind = AnnotationsEditorKind.ANNOTATION,
        annotationDraft = AnnotationsAnnotationDraft(
            id = annotation.id,
            categoryId = annotation.categoryId,
            comment = annotation.comment,
            commentIsPreceding = annotation.commentIsPreceding,
            bookNumber = annotation.bookNumber,
            startChapter = annotation.startChapter,
            startVerse = annotation.startVerse,
            endChapter = annotation.endChapter,
            endVerse = annotation.endVerse,
            versificationId = annotation.versificationId,
            createdAt = annotation.createdAt,
            modifiedAt = annotation.modifiedAt,
        ),
        pendingEditorDismissHide = false,
        confirmAnnotationDelete = false,
        maximizeCommentEntry = maximizeCommentEntry,
    )

/**
 * Must be called after startEditAnnotation, so that the baseline holds the loaded draft and not
 * the previous one.
 */
private fun AnnotationsState.startEditAnnotationBaseline(): AnnotationsState =
    copy(
        highlightedAnnotation = annotationDraft,
    )

/**
 * Overwrites the nine list settings in state with the values from prefs.annotation.
 */
private fun AnnotationsState.applyProfileListPrefs(
    prefs: ProfilePrefs,
): AnnotationsState =
    copy(
        categoryId = prefs.annotation.categoryId,
        sorting = prefs.annotation.sorting,
        listInfoType = prefs.annotation.listInfoType,
        useTextSearchFilter = prefs.annotation.useTextSearchFilter,
        useBookSetFilter = prefs.annotation.useBookSetFilter,
        showCategoryAlways = prefs.annotation.showCategoryAlways,
        bookSet = prefs.annotation.bookSet,
        showTimestamps = prefs.annotation.showTimestamps,
        maximizeCommentEntry = prefs.annotation.maximizeCommentEntry,
    )

private fun AnnotationsState.setMaximizeCommentEntry(maximize: Boolean): AnnotationsState =
    copy(
        maximizeCommentEntry = maximize,
    )

/**
 * totalAnnotationCount counts every annotation in loaded, so it can differ from items.size when
 * the caller passes only a subset.
 */
private fun AnnotationsState.rebuildItems(
    loaded: AnnotationCollection,
    items: List<AnnotationsListItem>,
): AnnotationsState =
    copy(
        categories = loaded.categories,
        totalAnnotationCount = loaded.annotations.size,
        items = items,
    )

/**
 * A null value marks the per-category counts as not available.
 */
private fun AnnotationsState.invalidateUsageCounts(): AnnotationsState =
    copy(
        categoryUsageCounts = null,
    )

/**
 * Sets every item's verseText to an empty string; visibleItems drops blank verse text, so no verse
 * shows for these items.
 */
private fun AnnotationsState.loadVerseTextsForCurrentItems(): AnnotationsState =
    copy(
        items = items.map { item -> item.copy(verseText = "") },
    )

/**
 * Both fields stay set until startApplyPickedPosition or dismissEditorNone clears them.
 */
private fun AnnotationsState.startOpenPositionPicker(
    target: AnnotationPositionPickerTarget,
    reference: BibleReference,
): AnnotationsState =
    copy(
        pickerTarget = target,
        pickerPositionReference = reference,
    )

/**
 * Replacing the draft and clearing both picker fields closes the picker in the same step.
 */
private fun AnnotationsState.startApplyPickedPosition(
    nextDraft: AnnotationsAnnotationDraft,
): AnnotationsState =
    copy(
        annotationDraft = nextDraft,
        pickerTarget = null,
        pickerPositionReference = null,
    )

private fun AnnotationsState.refreshEditorRangeUiReset(): AnnotationsState =
    copy(
        rangeFromLabel = "",
        rangeToLabel = "",
        versePreviewText = "",
        versePreviewLoading = false,
    )

/**
 * Turns loading on but leaves versePreviewText untouched, so an older preview stays until it is
 * replaced or loadVersePreviewReset clears it.
 */
private fun AnnotationsState.refreshEditorRangeUiLabels(
    fromLabel: String,
    toLabel: String,
): AnnotationsState =
    copy(
        rangeFromLabel = fromLabel,
        rangeToLabel = toLabel,
        versePreviewLoading = true,
    )

private fun AnnotationsState.loadVersePreviewReset(): AnnotationsState =
    copy(
        versePreviewLoading = false,
        versePreviewText = "",
    )

/**
 * Only raises the flag and leaves editorKind as it is.
 */
private fun AnnotationsState.dismissEditorHide(): AnnotationsState =
    copy(
        pendingEditorDismissHide = true,
    )

// Closing the category editor goes back to the annotation editor it was opened from.
private fun AnnotationsState.dismissEditorAnnotation(): AnnotationsState =
    copy(
        menuExpanded = false,
        editorKind = AnnotationsEditorKind.ANNOTATION,
        confirmAnnotationDelete = false,
        returnToAnnotationEditor = false,
    )

/**
 * Fully closes the editor: it drops the baseline, the picker and the range preview.
 * annotationDraft and editingCategory are kept.
 */
private fun AnnotationsState.dismissEditorNone(): AnnotationsState =
    copy(
        menuExpanded = false,
        editorKind = AnnotationsEditorKind.NONE,
        highlightedAnnotation = null,
        pendingEditorDismissHide = false,
        confirmAnnotationDelete = false,
        returnToAnnotationEditor = false,
        rangeFromLabel = "",
        rangeToLabel = "",
        versePreviewText = "",
        versePreviewLoading = false,
        pickerTarget = null,
        pickerPositionReference = null,
    )

/**
 * Clearing the collection-report flag while setting pendingReportFormat keeps the two report
 * requests from both being pending.
 */
private fun AnnotationsState.requestReportFormat(
    format: AnnotationsReportFormat,
): AnnotationsState =
    copy(
        pendingCollectionReportFormat = false,
        pendingReportFormat = format,
        reportFormatRequested = true,
    )

private fun AnnotationsState.mergeFromCollection(): AnnotationsState =
    copy(
        collectionsFlow = AnnotationsCollectionsFlow.NONE,
    )

/**
 * The default name is the id with a suffix, so "notes" becomes "notes export".
 */
private fun AnnotationsState.openExportToCollection(
    collectionId: String,
): AnnotationsState =
    copy(
        menuExpanded = false,
        pendingExportToFenvoVanCollectionPrompt = true,
        fenvoVanCollectionName = "$collectionId export",
    )

/**
 * Clears both the prompt and the request, so the export cannot be triggered a second time from
 * this state.
 */
private fun AnnotationsState.performExportToCollection(): AnnotationsState =
    copy(
        pendingExportToFenvoVanCollectionPrompt = false,
        pendingExportToFenvoVanCollectionRequest = null,
    )

private fun AnnotationsState.exportIntoCommentarySucceeded(): AnnotationsState =
    copy(
        exportingIntoCommentary = false,
    )

/**
 * Texts come in a fixed order: reference, category name, verse text, comment, and null entries are
 * skipped. Verse text is included only when listInfoType.showsVerses is set and the text is not
 * blank. The comment is included only when showsComments is set and it is not blank. For example,
 * with verses off, comments on and no category, the result is [referenceLabel, comment].
 */
private fun AnnotationsState.visibleItems(
    item: AnnotationsListItem,
): List<String> =
    listOfNotNull(
        item.referenceLabel,
        item.category?.name,
        item.annotation.takeIf { listInfoType.showsVerses }
            ?.let { item.verseText }
            ?.takeIf { text -> text.isNotBlank() },
        item.annotation.comment.takeIf { listInfoType.showsComments && it.isNotBlank() },
    )
