/*
 * Defines the closed set of user actions for the annotations-for-verse screen as one sealed
 * interface, so a handler can match them exhaustively in a when expression.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface AnnotationsForVerseUiEvent {
    /**
     * Bundles the request with the profile preferences at opening; later preference updates arrive
     * separately as ProfilePrefsChanged.
     */
    data class Open(val request: AnnotationsForVerseRequest, val profilePrefs: ProfilePrefs) : AnnotationsForVerseUiEvent
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : AnnotationsForVerseUiEvent
    data object Close : AnnotationsForVerseUiEvent
    data class ToggleItemActions(val annotationId: String) : AnnotationsForVerseUiEvent
    data class ReferenceClicked(val item: AnnotationsForVerseItem) : AnnotationsForVerseUiEvent
    data class EditAnnotation(val annotationId: String) : AnnotationsForVerseUiEvent
    data class DeleteAnnotation(val annotationId: String) : AnnotationsForVerseUiEvent
    /**
     * Unlike DeleteAnnotation, this carries no annotation id, and neither does
     * DismissDeleteConfirm.
     */
    data object ConfirmDelete : AnnotationsForVerseUiEvent
    data object DismissDeleteConfirm : AnnotationsForVerseUiEvent
    data class ShareAnnotation(val annotationId: String) : AnnotationsForVerseUiEvent
    data class CategoryClicked(val categoryId: String) : AnnotationsForVerseUiEvent
    data class CommentReferenceClicked(val reference: RecognizedReference) : AnnotationsForVerseUiEvent
    data object DismissEditor : AnnotationsForVerseUiEvent
    /**
     * As a data object this has no payload, so repeated emissions are all equal.
     */
    data object EditorContentChanged : AnnotationsForVerseUiEvent
}
