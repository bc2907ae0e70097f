package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * Immutable screen snapshot. The defaults describe the loading state before any collection is
 * read.
 */
data class AnnotationsState(
    val isLoading: Boolean = true,
    /** ID активной коллекции. */
    val collectionId: String = "",
    val categories: List<AnnotationCategory> = emptyList(),
    /** null — ещё не загружали (или нет активной коллекции). */
    val annotationCountByCategoryId: Map<String, Int>? = null,
    val totalAnnotationCount: Int = 0,
    val items: List<AnnotationsListItem> = emptyList(),
    val filterText: String = "",
    /** Фильтр по тексту с задержкой после [filterText]. */
    val debouncedFilterText: String = "",
    /** `CategoryGUID` или `"all"` (все категории). */
    val selectedCategoryId: String = "all",
    val sorting: AnnotationsSorting = AnnotationsSorting.BIBLE_ORDER,
    val listInfoType: AnnotationsListInfoType = AnnotationsListInfoType.VERSES_AND_COMMENTS,
    val useTextSearchFilter: Boolean = true,
    val useBookSetFilter: Boolean = false,
    val showCategoryAlways: Boolean = false,
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    /** Задан, когда пользователь открыл `BookSetSelection` с главного экрана Аннотации. */
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val showTimestamps: Boolean = false,
    /** Показ настроек списка аннотаций. */
    val showListSettings: Boolean = false,
    val categoryDropdownExpanded: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val overflowMenuExpanded: Boolean = false,
    val showDeleteConfirm: Boolean = false,
    val showDeleteCategoryConfirm: Boolean = false,
    /** Также удалить аннотации в категории (при отмене — только перенос в категорию «По умолчанию»). */
    val deleteCategoryAlsoDeleteAnnotations:Boolean = false,
    /** Открытый редактор (категория или аннотация). */
    val editorKind: AnnotationsEditorKind = AnnotationsEditorKind.NONE,
    val categoryDraft: AnnotationsCategoryDraft = AnnotationsCategoryDraft(),
    val annotationDraft: AnnotationsAnnotationDraft = AnnotationsAnnotationDraft(),
    /** Снимок диалога аннотации при открытии — для выхода без подтверждения и подтверждения после правок. */
    val annotationDraftInitial: AnnotationsAnnotationDraft? = null,
    val showDiscardAnnotationChangesConfirm: Boolean = false,
    val categoryPendingDeleteId: String? = null,
    val categoryMenuExpanded: Boolean = false,
    /** Открывать / держать полноэкранный режим комментария в редакторе аннотации. */
    val maximizeCommentEntry: Boolean = false,
    /** После возврата из комментария или из выбора места — снова показать диалог аннотации. */
    val resumeAnnotationEditor: Boolean = false,
    val fromLabel: String = "",
    val toLabel: String = "",
    val versePreviewText: String = "",
    val versePreviewLoading: Boolean = false,
    val positionPickerTarget: AnnotationPositionPickerTarget? = null,
    val positionPickerReference: BibleReference? = null,
    val collectionsFlow: AnnotationsCollectionsFlow = AnnotationsCollectionsFlow.NONE,
    val showReportOptions: Boolean = false,
    val reportIncludeVerses: Boolean = true,
    val reportIncludeComments: Boolean = true,
    val reportIncludeTimestamps: Boolean = false,
    val pendingReportFormat: AnnotationsReportFormat? = null,
    val showReportGroupByCategoryConfirm: Boolean = false,
    val showExportToCollection: Boolean = false,
    val exportToCollectionDraftName: String = "",
    val exportOverwritePendingId: String? = null,
    val showExportIntoCommentary: Boolean = false,
    /** Аннотация, к которой нужно прокрутить список. */
    val scheduleScrollToAnnotationId: String? = null,
) {
    // Selection mode exists only while some id is selected, so clearing the set leaves the mode
    // with no separate flag.
    val selectionMode: Boolean get() = selectedIds.isNotEmpty()
    val showCollectionsManager: Boolean get() = collectionsFlow != AnnotationsCollectionsFlow.NONE
    // "all" stands for every category and has no record to edit.
    val canEditSelectedCategory: Boolean get() = selectedCategoryId != "all"
    // "default" cannot be deleted because it receives annotations moved out of a deleted category.
    // "all" is a pseudo-category, not a real one.
    val canDeleteSelectedCategory: Boolean
        get() = selectedCategoryId != "all" &&
            selectedCategoryId != "default"

    // Saving needs every position part to be 1 or more, and the category must be among the loaded
    // categories. Until categories load, or if the draft's category is not among them, the editor
    // cannot save.
    val annotationEditorCanSave: Boolean
        get() = annotationDraft.bookNumber > 0 &&
            annotationDraft.startChapter > 0 &&
            annotationDraft.startVerse > 0 &&
            annotationDraft.endChapter > 0 &&
            annotationDraft.endVerse > 0 &&
            categories.any { it.id == annotationDraft.categoryId }

    // False outside the annotation editor and when no snapshot was taken, so closing then needs no
    // discard confirmation. Changes are judged by data-class equality of the whole draft.
    val annotationEditorHasChanges:Boolean
        get() = editorKind == AnnotationsEditorKind.ANNOTATION &&
            annotationDraftInitial != null &&
            annotationDraft != annotationDraftInitial

    // Names made only of whitespace are rejected as well as empty ones.
    val categoryEditorCanSave: Boolean get() = categoryDraft.name.isNotBlank()
}
