/*
 * Defines every event the Bible annotation editor accepts and converts events from the shared
 * annotations screen into them. Open, ProfilePrefsChanged and Close have no screen-side source in
 * the mapping, so they must be sent directly. All other cases can be produced by
 * fromEditorScreenEvent. Because the interface is sealed, a when over it can be exhaustive, so a
 * new case must be handled there and, if the screen has a matching event, mapped below.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface AnnotationBibleEditorUiEvent {
    /**
     * The only case that carries both a create request and profile preferences;
     * editingAnnotationId defaults to null when omitted.
     */
    data class Open(
        val request: AnnotationBibleCreateRequest,
        val profilePrefs: ProfilePrefs,
        val editingAnnotationId: String? = null,
    ) : AnnotationBibleEditorUiEvent

    /**
     * Takes the same ProfilePrefs type as Open, so preferences can be replaced without sending
     * another Open.
     */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : AnnotationBibleEditorUiEvent

    /**
     * Unlike DismissEditor, which comes from the screen's DismissEditor event, Close has no branch
     * in fromEditorScreenEvent.
     */
    data object Close : AnnotationBibleEditorUiEvent

    data class AnnotationDraftChanged(val draft: AnnotationsAnnotationDraft) : AnnotationBibleEditorUiEvent

    data class CategoryMenuExpandedChanged(val expanded: Boolean) : AnnotationBibleEditorUiEvent

    data object RequestCategoryUsageCounts : AnnotationBibleEditorUiEvent

    data class MaximizeCommentEntryChanged(val maximize: Boolean) : AnnotationBibleEditorUiEvent

    data class OverflowMenuExpandedChanged(val expanded: Boolean) : AnnotationBibleEditorUiEvent

    data object AddCategory : AnnotationBibleEditorUiEvent

    data class EditCategory(val categoryId: String) : AnnotationBibleEditorUiEvent

    data class CategoryDraftChanged(val draft: AnnotationsCategoryDraft) : AnnotationBibleEditorUiEvent

    data object SaveCategory : AnnotationBibleEditorUiEvent

    data object OpenFromPositionPicker : AnnotationBibleEditorUiEvent

    data object OpenToPositionPicker : AnnotationBibleEditorUiEvent

    data object DismissPositionPicker : AnnotationBibleEditorUiEvent

    data class PositionPicked(val reference: BibleReference) : AnnotationBibleEditorUiEvent

    data object SaveAnnotation : AnnotationBibleEditorUiEvent

    data object DismissEditor : AnnotationBibleEditorUiEvent

    data object ConfirmDiscardChanges : AnnotationBibleEditorUiEvent

    data object CancelDiscardChanges : AnnotationBibleEditorUiEvent

    data object RequestDeleteConfirm : AnnotationBibleEditorUiEvent

    data object DismissDeleteConfirm : AnnotationBibleEditorUiEvent

    data object ConfirmDelete : AnnotationBibleEditorUiEvent

    companion object {
        // Maps an editor screen event to the matching editor event, or null if it has no counterpart.
        fun fromEditorScreenEvent(event: AnnotationsUiEvent): AnnotationBibleEditorUiEvent? =
            when (event) {
                // Singleton screen events match by equality and map to editor singletons. Payload
                // events match with is and copy their field across, so EditCategory("c1") on the
                // screen becomes EditCategory("c1") here.
                AnnotationsUiEvent.DismissEditor -> DismissEditor
                // Names differ across the two types: the screen's discard events include
                // "Annotation", and the editor's do not.
                AnnotationsUiEvent.ConfirmDiscardAnnotationChanges -> ConfirmDiscardChanges
                AnnotationsUiEvent.CancelDiscardAnnotationChanges -> CancelDiscardChanges
                AnnotationsUiEvent.SaveAnnotation -> SaveAnnotation
                is AnnotationsUiEvent.AnnotationDraftChanged -> AnnotationDraftChanged(event.draft)
                is AnnotationsUiEvent.CategoryMenuExpandedChanged -> CategoryMenuExpandedChanged(event.expanded)
                AnnotationsUiEvent.RequestCategoryUsageCounts -> RequestCategoryUsageCounts
                is AnnotationsUiEvent.OverflowMenuExpandedChanged -> OverflowMenuExpandedChanged(event.expanded)
                is AnnotationsUiEvent.MaximizeCommentEntryChanged -> MaximizeCommentEntryChanged(event.maximize)
                AnnotationsUiEvent.AddCategory -> AddCategory
                is AnnotationsUiEvent.EditCategory -> EditCategory(event.categoryId)
                is AnnotationsUiEvent.CategoryDraftChanged -> CategoryDraftChanged(event.draft)
                AnnotationsUiEvent.SaveCategory -> SaveCategory
                AnnotationsUiEvent.OpenFromPositionPicker -> OpenFromPositionPicker
                AnnotationsUiEvent.OpenToPositionPicker -> OpenToPositionPicker
                AnnotationsUiEvent.DismissPositionPicker -> DismissPositionPicker
                is AnnotationsUiEvent.PositionPicked -> PositionPicked(event.reference)
                AnnotationsUiEvent.RequestDeleteConfirm -> RequestDeleteConfirm
                AnnotationsUiEvent.DismissDeleteConfirm -> DismissDeleteConfirm
                // Any screen event not listed, including ones added to AnnotationsUiEvent later,
                // reaches else and yields null, so it is dropped unless a branch is added.
                AnnotationsUiEvent.ConfirmDelete -> ConfirmDelete
                else -> null
            }
    }
}
