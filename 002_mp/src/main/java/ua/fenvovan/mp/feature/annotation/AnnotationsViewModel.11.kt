/*
 * Turns screen events and settings changes into a new AnnotationsState, with one private reducer
 * per change. Nearly every reducer returns state.copy with a few fields replaced, so the input
 * state is left as it was and all other fields carry over. Opening collections, merge pick, report
 * options or the list help also closes the overflow menu in the same copy. Open has two variants:
 * one only applies the stored list prefs, the other also resets every transient menu, dialog,
 * selection and export field. Close throws the whole state away for a default one.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.collections.toMutableSet
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bookset.BookSetSelection

/**
 * View model of the annotations screen. The private state reducers below build a new
 * AnnotationsState for each UI event and setting change.
 */
class AnnotationsViewModel {

    // ---------------------------------------------------------------------
    // Private reducers used by onEvent.
    // ---------------------------------------------------------------------

    private fun reduceClearCollectionsSelection(state: AnnotationsState): AnnotationsState = state.copy(
        collectionsPendingName = null,
        collectionsSelectedCategoryId = null,
    )

    /**
     * Only listActionEvent goes back to null; nothing else in the state is touched.
     */
    private fun reduceClearListActionEvent(state: AnnotationsState): AnnotationsState = state.copy(
        listActionEvent = null,
    )

    /**
     * Unlike the overflow-launched reducers below, opening the selection menu does not close the
     * overflow menu.
     */
    private fun reduceOpenSelectionMenu(state: AnnotationsState): AnnotationsState = state.copy(
        isSelectionMenuOpen = true,
    )

    private fun reduceDismissSelectionMenu(state: AnnotationsState): AnnotationsState = state.copy(
        isSelectionMenuOpen = false,
    )

    /**
     * Only the editor kind changes, so selectedIds and editTarget stay as they were for the move.
     */
    private fun reduceOpenMoveToCategory(state: AnnotationsState): AnnotationsState = state.copy(
        activeEditor = AnnotationsEditorKind.MOVE_TO_CATEGORY,
    )

    /**
     * Copies the display prefs from event.content.annotation but leaves selectedCategoryId and
     * sorting alone, so a prefs change never moves the category filter or the list order.
     */
    private fun reduceProfilePrefsChanged(
        event: AnnotationsUiEvent.ProfilePrefsChanged,
        state: AnnotationsState,
    ): AnnotationsState {
        // maximizeCommentEntry is applied here and in reduceOpenReset, but not in
        // reduceOpenWithPrefs.
        val maximizeCommentEntry = event.content.annotation.maximizeCommentEntry
        return state.copy(
            listInfoType = event.content.annotation.listInfoType,
            useTextSearchFilter = event.content.annotation.useTextSearchFilter,
            useBookSetFilter = event.content.annotation.useBookSetFilter,
            showCategoryAlways = event.content.annotation.showCategoryAlways,
            selectedBookSetFilter = event.content.annotation.bookSet,
            showTimestamps = event.content.annotation.showTimestamps,
            maximizeCommentEntry = maximizeCommentEntry,
        )
    }

    /**
     * Closes the overflow menu and switches collectionsFlow to MANAGE in one copy.
     */
    private fun reduceOpenCollections(state: AnnotationsState): AnnotationsState = state.copy(
        isOverflowMenuOpen = false,
        collectionsFlow = AnnotationsCollectionsFlow.MANAGE,
    )

    private fun reduceOpenMergePick(state: AnnotationsState): AnnotationsState = state.copy(
        isOverflowMenuOpen = false,
        collectionsFlow = AnnotationsCollectionsFlow.MERGE_PICK,
    )

    /**
     * Only collectionsFlow returns to NONE; collectionsPendingName and
     * collectionsSelectedCategoryId keep their values until reduceClearCollectionsSelection or
     * reduceOpenReset clears them.
     */
    private fun reduceCloseCollections(state: AnnotationsState): AnnotationsState = state.copy(
        collectionsFlow = AnnotationsCollectionsFlow.NONE,
    )

    private fun reduceOpenReportOptions(state: AnnotationsState): AnnotationsState = state.copy(
        isOverflowMenuOpen = false,
        isReportOptionsOpen = true,
    )

    private fun reduceDismissReportOptions(state: AnnotationsState): AnnotationsState = state.copy(
        isReportOptionsOpen = false,
    )

    /**
     * Each of the three report toggles copies event.enabled into its own flag, with no check
     * across them, so all three may be false at once.
     */
    private fun reduceReportIncludeVersesChanged(
        event: AnnotationsUiEvent.ReportIncludeVersesChanged,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        reportIncludeVerses = event.enabled,
    )

    private fun reduceReportIncludeCommentsChanged(
        event: AnnotationsUiEvent.ReportIncludeCommentsChanged,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        reportIncludeComments = event.enabled,
    )

    private fun reduceReportIncludeTimestampsChanged(
        event: AnnotationsUiEvent.ReportIncludeTimestampsChanged,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        reportIncludeTimestamps = event.enabled,
    )

    /**
     * Clearing the request also sets exportReportIsExporting to false, so a request of null never
     * sits next to an exporting flag of true; exportReportError is left for
     * reduceDismissExportReportError.
     */
    private fun reduceClearExportReportRequest(state: AnnotationsState): AnnotationsState = state.copy(
        exportReportRequest = null,
        exportReportIsExporting = false,
    )

    private fun reduceDismissExportFormatMenu(state: AnnotationsState): AnnotationsState = state.copy(
        isExportFormatMenuOpen = false,
    )

    private fun reduceDismissExportReportError(state: AnnotationsState): AnnotationsState = state.copy(
        exportReportError = null,
    )

    private fun reduceOpenHowListWorks(state: AnnotationsState): AnnotationsState = state.copy(
        isOverflowMenuOpen = false,
        isHowListWorksOpen = true,
    )

    private fun reduceDismissHowListWorks(state: AnnotationsState): AnnotationsState = state.copy(
        isHowListWorksOpen = false,
    )

    // ---------------------------------------------------------------------
    // Private reducers used by the named actions.
    // ---------------------------------------------------------------------

    /** Applies the list settings stored in the profile prefs. */
    private fun reduceOpenWithPrefs(event: AnnotationsUiEvent.Open, state: AnnotationsState): AnnotationsState =
        state.copy(
            selectedCategoryId = event.profilePrefs.annotation.categoryId,
            sorting = event.profilePrefs.annotation.sorting,
            listInfoType = event.profilePrefs.annotation.listInfoType,
            useTextSearchFilter = event.profilePrefs.annotation.useTextSearchFilter,
            useBookSetFilter = event.profilePrefs.annotation.useBookSetFilter,
            showCategoryAlways = event.profilePrefs.annotation.showCategoryAlways,
            selectedBookSetFilter = event.profilePrefs.annotation.bookSet,
            showTimestamps = event.profilePrefs.annotation.showTimestamps,
        )

    /** Applies the profile prefs and resets the transient screen state. */
    private fun reduceOpenReset(event: AnnotationsUiEvent.Open, state: AnnotationsState): AnnotationsState {
        // Each pref is read once from event.profilePrefs.annotation. These are the same fields
        // reduceOpenWithPrefs applies, plus maximizeCommentEntry.
        val categoryId = event.profilePrefs.annotation.categoryId
        val sorting: AnnotationsSorting = event.profilePrefs.annotation.sorting
        val listInfoType: AnnotationsListInfoType = event.profilePrefs.annotation.listInfoType
        val useTextSearchFilter = event.profilePrefs.annotation.useTextSearchFilter
        val useBookSetFilter = event.profilePrefs.annotation.useBookSetFilter
        val showCategoryAlways = event.profilePrefs.annotation.showCategoryAlways
        val bookSet: BookSetSelection = event.profilePrefs.annotation.bookSet
        val showTimestamps = event.profilePrefs.annotation.showTimestamps
        val maximizeCommentEntry = event.profilePrefs.annotation.maximizeCommentEntry
        // Besides the prefs, this copy clears entryBookSetFilter, the selection, the edit target
        // and the export request. It closes every menu and dialog, sets the editor to NONE and the
        // collections flow to NONE, and empties reportPresetName. filterText and the three
        // reportInclude flags are not listed, so they survive an Open.
        return state.copy(
            selectedCategoryId = categoryId,
            sorting = sorting,
            listInfoType = listInfoType,
            useTextSearchFilter = useTextSearchFilter,
            useBookSetFilter = useBookSetFilter,
            showCategoryAlways = showCategoryAlways,
            selectedBookSetFilter = bookSet,
            entryBookSetFilter = null,
            showTimestamps = showTimestamps,
            isListSettingsOpen = false,
            isCategoryMenuOpen = false,
            selectedIds = emptySet(),
            isOverflowMenuOpen = false,
            isSelectionMenuOpen = false,
            isSortMenuOpen = false,
            activeEditor = AnnotationsEditorKind.NONE,
            editTarget = null,
            maximizeCommentEntry = maximizeCommentEntry,
            collectionsPendingName = null,
            collectionsSelectedCategoryId = null,
            collectionsFlow = AnnotationsCollectionsFlow.NONE,
            isReportOptionsOpen = false,
            exportReportRequest = null,
            exportReportIsExporting = false,
            isExportFormatMenuOpen = false,
            reportPresetName = "",
            exportReportError = null,
            isHowListWorksOpen = false,
            listActionEvent = null,
        )
    }

    /**
     * The input is ignored; a fresh default AnnotationsState resets every field, including
     * filterText and the report include flags that reduceOpenReset keeps.
     */
    private fun reduceClose(state: AnnotationsState): AnnotationsState = AnnotationsState()

    private fun reduceFilterTextChanged(text: String, state: AnnotationsState): AnnotationsState = state.copy(
        filterText = text,
    )

    /**
     * The copy into a new mutable set leaves current.selectedIds unchanged. add returns false when
     * the id is already present, and that case removes it. For example, {a, b} toggled with b
     * gives {a}, and toggled with c gives {a, b, c}.
     */
    private fun reduceToggleItemSelection(annotationId: String, current: AnnotationsState): AnnotationsState {
        val next = current.selectedIds.toMutableSet()
        if (!next.add(annotationId)) {
            next.remove(annotationId)
        }
        // Any selection toggle also closes the overflow menu.
        return current.copy(
            selectedIds = next,
            isOverflowMenuOpen = false,
        )
    }

    /**
     * categoryId may be null. Choosing a category closes the category menu and empties
     * selectedIds, so no selection from the previous filter carries over.
     */
    private fun reduceCategoryFilterSelected(categoryId: String?, state: AnnotationsState): AnnotationsState =
        state.copy(
            selectedCategoryId = categoryId,
            isCategoryMenuOpen = false,
            selectedIds = emptySet(),
        )

    private fun reduceOpenListSettings(state: AnnotationsState): AnnotationsState = state.copy(
        isListSettingsOpen = true,
    )

    /**
     * Only closes the settings panel; any settings changed while it was open stay in the state.
     */
    private fun reduceDismissListSettings(state: AnnotationsState): AnnotationsState = state.copy(
        isListSettingsOpen = false,
    )

    /**
     * Sets the chosen info type directly. reduceCycleListInfoType writes the same field.
     */
    private fun reduceListInfoTypeSelected(
        infoType: AnnotationsListInfoType,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        listInfoType = infoType,
    )

    private fun reduceUseTextSearchFilterChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            useTextSearchFilter = enabled,
        )

    private fun reduceUseBookSetFilterChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            useBookSetFilter = enabled,
        )

    private fun reduceShowCategoryAlwaysChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            showCategoryAlways = enabled,
        )

    private fun reduceShowTimestampsChanged(enabled: Boolean, state: AnnotationsState): AnnotationsState =
        state.copy(
            showTimestamps = enabled,
        )

    /**
     * The next value is worked out by the caller; this reducer only stores it and does not step
     * through AnnotationsListInfoType itself.
     */
    private fun reduceCycleListInfoType(next: AnnotationsListInfoType, state: AnnotationsState): AnnotationsState =
        state.copy(
            listInfoType = next,
        )

    /**
     * Applying a book set replaces selectedBookSetFilter and clears entryBookSetFilter, so only
     * the applied selection stays in effect.
     */
    private fun reduceBookSetApplied(
        event: AnnotationsUiEvent.BookSetApplied,
        state: AnnotationsState,
    ): AnnotationsState = state.copy(
        selectedBookSetFilter = event.selection,
        entryBookSetFilter = null,
    )

    /**
     * Changing the sort order keeps selectedIds and every open menu flag as they were.
     */
    private fun reduceSortingSelected(sorting: AnnotationsSorting, state: AnnotationsState): AnnotationsState =
        state.copy(
            sorting = sorting,
        )
}
