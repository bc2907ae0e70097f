package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues

/**
 * All user interactions with the Annotations screen: data objects for
 * triggers with no payload, data classes for anything carrying state.
 */
sealed interface AnnotationsUiEvent {
    /**
     * The screen entered composition.
     *
     * [currentReference] is the verse the user was on when the screen
     * opened; null when there is none.
     *
     * [bibleShownFeatures] and [moduleAbbreviation] are the Bible
     * reading view's current display settings and the shown module's
     * abbreviation.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val activeCollectionId: String,
        val moduleAbbreviation: String,
        val currentReference: BibleReference? = null,
        val bibleShownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT,
    ) : AnnotationsUiEvent

    /** The Bible reading view's current display settings changed. */
    data class BibleShownFeaturesChanged(val features: BibleShownFeatures) : AnnotationsUiEvent

    /** The screen left composition. */
    data object Close : AnnotationsUiEvent

    /** Search-filter text changed. */
    data class FilterTextChanged(val text: String) : AnnotationsUiEvent

    // --- actionbar overflow + selection mode ---

    /** The overflow menu opened/closed. */
    data class OverflowMenuExpandedChanged(val expanded: Boolean) : AnnotationsUiEvent

    /** Selection mode exited. */
    data object ExitSelection : AnnotationsUiEvent

    /** Toggle the row backed by the annotation with id [annotationId]
     *  in/out of the selection. */
    data class ToggleItemSelection(val annotationId: String) : AnnotationsUiEvent

    /** A row body tapped. */
    data class ItemClicked(val item: AnnotationsListItem) : AnnotationsUiEvent

    // --- category filter dropdown ---

    /** A category was picked in the filter dropdown. */
    data class CategoryFilterSelected(val categoryId: String) : AnnotationsUiEvent

    /** The category filter dropdown opened or closed. */
    data class CategoryDropdownExpandedChanged(val expanded: Boolean) : AnnotationsUiEvent

    /** Compute the per-category usage counts for the category filter
     *  dropdown. */
    data object RequestCategoryUsageCounts : AnnotationsUiEvent

    // --- sort selector ---

    /** A sort option was picked from the actionbar selector. */
    data class SortingSelected(val sorting: AnnotationsSorting) : AnnotationsUiEvent

    // --- options-menu bottom sheet ---

    /** "List Settings..." overflow item tapped — opens the options sheet. */
    data object OpenListSettings : AnnotationsUiEvent

    /** The options sheet was dismissed. */
    data object DismissListSettings : AnnotationsUiEvent

    /** Single row tap — advances to the next list info type. */
    data object CycleListInfoType : AnnotationsUiEvent

    /** A list info type was picked directly. */
    data class ListInfoTypeSelected(val infoType: AnnotationsListInfoType) : AnnotationsUiEvent

    /** "Use text search filter" toggle. */
    data class UseTextSearchFilterChanged(val enabled: Boolean) : AnnotationsUiEvent

    /** "Use book set filter" toggle. */
    data class UseBookSetFilterChanged(val enabled: Boolean) : AnnotationsUiEvent

    /** "Show category always" toggle. */
    data class ShowCategoryAlwaysChanged(val enabled: Boolean) : AnnotationsUiEvent

    /** "Show timestamps" toggle. */
    data class ShowTimestampsChanged(val enabled: Boolean) : AnnotationsUiEvent

    // --- book set selector ---

    /** "Book set selection..." — opens the book set selector. */
    data object OpenBookSetSelector : AnnotationsUiEvent

    /** "Individual books..." sub-action — opens the individual books
     *  selection. */
    data object OpenIndividualBooks : AnnotationsUiEvent

    /** The book set/individual-books flow finished (confirmed or
     *  backed out). */
    data object CloseBookSetFlow : AnnotationsUiEvent

    /** A book set selection was confirmed. */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : AnnotationsUiEvent

    // --- the editors ---

    /** Hide the editor. */
    data object DismissEditor : AnnotationsUiEvent

    /** The discard-unsaved-changes confirmation dialog's positive
     *  button. */
    data object ConfirmDiscardAnnotationChanges : AnnotationsUiEvent

    /** The discard-unsaved-changes confirmation dialog's negative
     *  button. */
    data object CancelDiscardAnnotationChanges : AnnotationsUiEvent

    /** Open the "add category" editor. */
    data object AddCategory : AnnotationsUiEvent

    /** Open the "edit category" editor for the category with id
     *  [categoryId]. */
    data class EditCategory(val categoryId: String) : AnnotationsUiEvent

    /** The category draft changed. */
    data class CategoryDraftChanged(val draft: AnnotationsCategoryDraft) : AnnotationsUiEvent

    /** Save the category draft. */
    data object SaveCategory : AnnotationsUiEvent

    /** Ask to delete the category with id [categoryId]. */
    data class RequestDeleteCategory(val categoryId: String) : AnnotationsUiEvent

    /** The category delete confirmation's negative button. */
    data object DismissDeleteCategoryConfirm : AnnotationsUiEvent

    /** The category delete confirmation's positive button.
     *  [deleteAnnotations] tells whether the category's annotations
     *  are deleted along with it. */
    data class ConfirmDeleteCategory(val deleteAnnotations: Boolean) : AnnotationsUiEvent

    /** Open the add-annotation editor. */
    data object AddAnnotation : AnnotationsUiEvent

    /** Open the edit-annotation editor for the annotation with id
     *  [annotationId]. */
    data class EditAnnotation(val annotationId: String) : AnnotationsUiEvent

    /** The annotation draft changed. */
    data class AnnotationDraftChanged(val draft: AnnotationsAnnotationDraft) : AnnotationsUiEvent

    /** The category dropdown in the annotation editor opened or closed. */
    data class CategoryMenuExpandedChanged(val expanded: Boolean) : AnnotationsUiEvent

    /** Toggle between the compact and maximized comment entry. */
    data class MaximizeCommentEntryChanged(val maximize: Boolean) : AnnotationsUiEvent

    /** Open the position picker to fill the draft's "from" field. */
    data object OpenFromPositionPicker : AnnotationsUiEvent

    /** Open the position picker to fill the draft's "to" field.
     *  Symmetric to [OpenFromPositionPicker]. */
    data object OpenToPositionPicker : AnnotationsUiEvent

    /** Dismiss the position picker without picking a position. */
    data object DismissPositionPicker : AnnotationsUiEvent

    /** A position was picked. */
    data class PositionPicked(val reference: BibleReference) : AnnotationsUiEvent

    /** Save the annotation draft. */
    data object SaveAnnotation : AnnotationsUiEvent

    /** The pending scroll to an annotation was performed. */
    data object ScrollToAnnotationConsumed : AnnotationsUiEvent

    // --- delete + move-to-category (multi-select) ---

    /** Ask to delete the selected annotations. */
    data object RequestDeleteConfirm : AnnotationsUiEvent

    /** The annotations delete confirmation's negative button. */
    data object DismissDeleteConfirm : AnnotationsUiEvent

    /** The annotations delete confirmation's positive button. */
    data object ConfirmDelete : AnnotationsUiEvent

    /** Open the move-to-category picker for the selection. */
    data object OpenMoveToCategory : AnnotationsUiEvent

    /** A target category was picked for the selected annotations. */
    data class MoveSelectedToCategory(val categoryId: String) : AnnotationsUiEvent

    // --- profile prefs / collection switch / merge ---

    /** The active profile's prefs changed. */
    data class ProfilePrefsChanged(val content: ProfilePrefs) : AnnotationsUiEvent

    /** The active annotation collection changed. */
    data class ActiveCollectionChanged(val collectionId: String) : AnnotationsUiEvent

    /** Open the collections manager. */
    data object OpenCollectionsManager : AnnotationsUiEvent

    /** Open the picker naming the collection to merge into the active
     *  one. */
    data object OpenMergeFromCollection : AnnotationsUiEvent

    /** Dismiss the collections manager. */
    data object DismissCollectionsManager : AnnotationsUiEvent

    /** The collection with id [collectionId] was picked to merge from. */
    data class MergeFromCollection(val collectionId: String) : AnnotationsUiEvent

    // --- report / share / export ---

    /** Share the visible list. [sortingLabel] names the current
     *  sorting. */
    data class ShareVisible(val title: String, val sortingLabel: String) : AnnotationsUiEvent

    /** Open the report-options dialog. */
    data object OpenReportOptions : AnnotationsUiEvent

    /** Dismiss the report-options dialog. */
    data object DismissReportOptions : AnnotationsUiEvent

    /** Report-options checkbox toggles. */
    data class ReportIncludeVersesChanged(val enabled: Boolean) : AnnotationsUiEvent
    /**
     * Carries the checkbox's new state for the "comments" option, not a request to flip it, so
     * handling the same event twice leaves the same result.
     */
    data class ReportIncludeCommentsChanged(val enabled: Boolean) : AnnotationsUiEvent
    /**
     * Carries the checkbox's new state for the "timestamps" option; as a data class, two events
     * with the same [enabled] are equal.
     */
    data class ReportIncludeTimestampsChanged(val enabled: Boolean) : AnnotationsUiEvent

    /** A report in [format] was requested. */
    data class RequestReportFormat(val format: AnnotationsReportFormat) : AnnotationsUiEvent

    /** Dismiss the group-by-category confirmation. */
    data object DismissReportGroupByCategoryConfirm : AnnotationsUiEvent

    /** Build the report for [format]. [groupByCategory] tells whether
     *  the report is grouped by category. [title]/[sortingLabel]/
     *  [allCategoryHeader] are the report's header inputs,
     *  [shareBody] is the shared text and [chooserTitle] the share
     *  chooser's title. */
    data class ConfirmReport(
        val format: AnnotationsReportFormat,
        val groupByCategory: Boolean,
        val title: String,
        val sortingLabel: String,
        val allCategoryHeader: String?,
        val shareBody: String,
        val chooserTitle: String,
    ) : AnnotationsUiEvent

    /** Open the export-to-collection picker. */
    data object OpenExportToCollection : AnnotationsUiEvent

    /** Dismiss the export-to-collection picker. */
    data object DismissExportToCollection : AnnotationsUiEvent

    /** The target collection with id [collectionId] was chosen for the
     *  export. */
    data class ConfirmExportToCollection(val collectionId: String) : AnnotationsUiEvent

    /** Confirm overwriting on export. */
    data object ConfirmExportOverwrite : AnnotationsUiEvent

    /** Cancel overwriting on export. */
    data object DismissExportOverwrite : AnnotationsUiEvent

    /** Open the export-into-commentary dialog. */
    data object OpenExportIntoCommentary : AnnotationsUiEvent

    /** Dismiss the export-into-commentary dialog without exporting. */
    data object DismissExportIntoCommentary : AnnotationsUiEvent

    /** The export into a commentary module succeeded with the form's
     *  [values]. */
    data class ExportIntoCommentarySucceeded(val values: ExportIntoCommentaryModuleFormValues) : AnnotationsUiEvent
}
