/*
 * Holds one immutable snapshot of a note draft: its path, title, body text, an HTML flag and the
 * loading, unsaved, saving and error states.
 */
package ua.fenvovan.mp.feature.note.draft

import ua.fenvovan.mp.domain.note.NotePath

data class NoteDraftSnapshot(
    val path: NotePath,
    val title: String,
    val content: String = "",
    val isHtml: Boolean = false,
    val isLoading: Boolean = true,
    val isDirty: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
)
