/*
 * Immutable screen state for browsing, filtering, previewing and selecting notes in one folder,
 * including any open prompt or dialog. Derived properties compute selection mode and labels from
 * stored fields, so callers update only base fields through copy.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.ui.text.AnnotatedString

/**
 * Defaults describe the initial state: root folder, no items, loading on, no dialog open.
 */
data class NotesSelectUiState(
    val folderRelativePath: String      = "",   // "" = root
    val filterText: String              = "",
    val showNested: Boolean             = false,
    val listAreaPercentage: Float       = 50f,
    val items: List<NotesSelectListItem> = emptyList(),
    /** Number of notes matching the filter */
    val matchingNotesCount: Int   = 0,
    /** Total number of notes */
    val totalNotesCount: Int       = 0,
    val currentNoteRelativePath: String?    = null,
    val previewPathLabel: String        = "",
    val previewContent: String          = "",
    /** True when [previewContent] holds HTML content */
    val previewIsHtml: Boolean          = false,
    val previewText: AnnotatedString    = AnnotatedString(""),
    /** Selected note relative paths */
    val selectedRelativePaths: Set<String> = emptySet(),
    val canNavigateUp: Boolean          = false,
    val canFirst: Boolean               = false,
    val canPrevious: Boolean            = false,
    val canNext: Boolean                = false,
    val canLast: Boolean                = false,
    val canOpen: Boolean                = false,
    val templateRelativePath: String?   = null,
    val isCurrentTemplate: Boolean      = false,
    val canShowTemplate: Boolean        = false,
    val overflowMenuExpanded: Boolean   = false,
    val namePrompt: NotesSelectNamePrompt?    = null,
    val deleteConfirm: NotesSelectDeleteConfirm? = null,
    val moveDialog: NotesSelectMoveDialogState?  = null,
    /** Destination note paths that conflict with the current move operation */
    val moveConflictPaths: List<String>         = emptyList(),
    /** True while notes are being loaded */
    val isLoading: Boolean      = true,
    val errorMessage: String?           = null,
) {
    /**
     * No stored flag exists; selection mode lasts exactly while one or more paths are selected, so
     * emptying the set ends it.
     */
    val selectionMode: Boolean get() = selectedRelativePaths.isNotEmpty()
    /**
     * Shows one number when all notes match: 12 of 12 gives "12", while 7 of 12 gives "7 / 12".
     */
    val countLabel: String
        get() = if (matchingNotesCount == totalNotesCount) "$matchingNotesCount"
                else "$matchingNotesCount / $totalNotesCount"

    /**
     * The root "" shows as "/", and "a/b" as "/a/b".
     */
    val folderPathLabel: String get() = "/$folderRelativePath"
}
