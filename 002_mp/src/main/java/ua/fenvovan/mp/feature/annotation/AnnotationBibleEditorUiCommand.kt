package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Events emitted by the annotation editor; the object variants carry no data.
 */
sealed interface AnnotationBibleEditorUiCommand {

    /**
     * Carries the updated profile preferences as one ProfilePrefs value.
     */
    data class UpdateProfileContent(val content: ProfilePrefs) : AnnotationBibleEditorUiCommand

    /** Emitted after a note is saved. */
    data object Saved : AnnotationBibleEditorUiCommand

    /** Emitted after the note is deleted. */
    data object Deleted : AnnotationBibleEditorUiCommand

    /** Emitted when the categories change. */
    data object CategoriesChanged : AnnotationBibleEditorUiCommand

    /** Emitted to close the editor. */
    data object Dismiss : AnnotationBibleEditorUiCommand
}
