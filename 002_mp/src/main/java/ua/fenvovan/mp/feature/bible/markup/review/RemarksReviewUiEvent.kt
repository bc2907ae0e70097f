/*
 * Declares the closed set of events the remarks review screen can receive, as one sealed
 * interface. Members are data objects for events with no payload, or data classes carrying the
 * values an event needs. Because the interface is sealed, a `when` over it can be exhaustive, so
 * adding a member makes every such `when` handle it.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues

sealed interface RemarksReviewUiEvent {
    /**
     * Carries everything the screen starts from. The Bible reference and the book set override are
     * nullable, so handlers must accept their absence. The three share strings arrive ready-made.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val initialModuleAbbreviation: String,
        val currentBibleReference: BibleReference?,
        val bookSetSelectionOverride: BookSetSelection?,
        val shareSubject: String,
        val reportShareBody: String,
        val reportChooserTitle: String,
    ) : RemarksReviewUiEvent

    data object Close : RemarksReviewUiEvent

    data class FilterTextChanged(val text: String) : RemarksReviewUiEvent

    data class OverflowMenuExpandedChanged(val expanded: Boolean) : RemarksReviewUiEvent

    data object ExitSelection : RemarksReviewUiEvent

    data object ExpandAll : RemarksReviewUiEvent

    data object CollapseAll : RemarksReviewUiEvent

    data class ToggleBookExpansion(val bookNumber: Int) : RemarksReviewUiEvent

    /**
     * Items are picked by a String key, while groups are picked by the Int book number.
     */
    data class ToggleItemSelection(val referenceKey: String) : RemarksReviewUiEvent

    data class ToggleGroupSelection(val bookNumber: Int) : RemarksReviewUiEvent

    data class ItemClicked(val item: RemarksReviewItem) : RemarksReviewUiEvent

    data object CopySelected : RemarksReviewUiEvent

    data object CopyReferences : RemarksReviewUiEvent

    data object ShareSelected : RemarksReviewUiEvent

    data object RequestDeleteConfirm : RemarksReviewUiEvent

    data object DismissDeleteConfirm : RemarksReviewUiEvent

    data object ConfirmDelete : RemarksReviewUiEvent

    data object OpenReportFormatDialog : RemarksReviewUiEvent

    data object DismissReportFormatDialog : RemarksReviewUiEvent

    data class ShareReport(val format: RemarksReviewReportFormat) : RemarksReviewUiEvent

    data object OpenExportConfirmDialog : RemarksReviewUiEvent

    data object DismissExportConfirmDialog : RemarksReviewUiEvent

    data object ConfirmExport : RemarksReviewUiEvent

    data object DismissExportDialog : RemarksReviewUiEvent

    /**
     * Returns the form values of a finished export as an event.
     */
    data class ExportSucceeded(
        val values: ExportIntoCommentaryModuleFormValues,
    ) : RemarksReviewUiEvent

    data object OpenModuleSelection : RemarksReviewUiEvent

    data object CloseModuleSelection : RemarksReviewUiEvent

    data class ModuleSelected(val abbreviation: String) : RemarksReviewUiEvent

    /**
     * Both this event and the next wrap a ProfilePrefs under the same field name, but as distinct
     * types a `when` can handle them differently.
     */
    data class ProfilePrefsChanged(val content: ProfilePrefs) : RemarksReviewUiEvent

    data class BookSetProfileContentChanged(val content: ProfilePrefs) : RemarksReviewUiEvent

    data object OpenBookSetSelector : RemarksReviewUiEvent

    data object OpenIndividualBooks : RemarksReviewUiEvent

    data object CloseBookSetFlow : RemarksReviewUiEvent

    /**
     * Only the subject changes here; no event updates the report body or chooser title given in
     * Open.
     */
    data class ShareContextChanged(val shareSubject: String) : RemarksReviewUiEvent
}
