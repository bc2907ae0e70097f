package ua.fenvovan.mp.feature.bookabbreviation

/**
 * User intents for the book abbreviations sheet.
 */
sealed interface BookAbbreviationsUiEvent {

    /**
     * Starting context for the sheet: the names of the sets that are active, plus the Bible module
     * abbreviation as a plain string.
     */
    data class Open(
        val activeSetNames: List<String>,
        val bibleModuleAbbreviation: String,
    ) : BookAbbreviationsUiEvent

    // ──── Sheet-level: list mode ────────────────────────────────────────────────────────────

    /** Enter selection mode with this set selected. */
    data class EnterSelection(val setName: String) : BookAbbreviationsUiEvent

    /** Toggle a set's selection. */
    data class ToggleInSelection(val setName: String) : BookAbbreviationsUiEvent

    /** Open the editor on that set. */
    data class OpenEditor(val setName: String) : BookAbbreviationsUiEvent

    /** Change whether one set is active. */
    data class SetActive(val setName: String, val active: Boolean) : BookAbbreviationsUiEvent

    /** Start creating a new set. */
    data object StartCreate : BookAbbreviationsUiEvent

    /** Open the editor on the selected set. */
    data object StartEdit : BookAbbreviationsUiEvent

    /** Clear selection. */
    data object ExitSelectionMode : BookAbbreviationsUiEvent

    /**
     * Copy dialog events. StartCopy opens the dialog, CopyNameChanged carries the name as typed,
     * and ConfirmCopy or CancelCopy ends it.
     */
    data object StartCopy : BookAbbreviationsUiEvent
    data class CopyNameChanged(val name: String) : BookAbbreviationsUiEvent
    data object ConfirmCopy : BookAbbreviationsUiEvent
    data object CancelCopy : BookAbbreviationsUiEvent

    /** Share the selected sets. */
    data object ShareSelected : BookAbbreviationsUiEvent

    /** Ask to delete the selected sets. */
    data object RequestDelete : BookAbbreviationsUiEvent

    /**
     * These answer the confirmation raised by RequestDelete.
     */
    data object ConfirmDelete : BookAbbreviationsUiEvent
    data object CancelDelete : BookAbbreviationsUiEvent

    // ──── Editor internal state ─────────────────────────────────────────────────────────────

    data class EditorNameChanged(val name: String) : BookAbbreviationsUiEvent
    /**
     * Editor field edits, one event type per field.
     */
    data class EditorDescriptionChanged(val description: String) : BookAbbreviationsUiEvent
    data class EditorLanguageChanged(val language: String) : BookAbbreviationsUiEvent
    data class EditorActiveChanged(val active: Boolean) : BookAbbreviationsUiEvent
    /** Open the abbreviation prompt for one book. */
    data class PromptAbbreviation(val bookNumber: Int) : BookAbbreviationsUiEvent
    /**
     * Prompt text as typed. The Confirm, Clear and Cancel events below are the ways to end a
     * prompt opened by PromptAbbreviation.
     */
    data class AbbreviationPromptChanged(val value: String) : BookAbbreviationsUiEvent
    data object ConfirmAbbreviationPrompt : BookAbbreviationsUiEvent
    data object ClearAbbreviationPrompt : BookAbbreviationsUiEvent
    data object CancelAbbreviationPrompt : BookAbbreviationsUiEvent
    /** Ask to copy from the Bible module. */
    data object RequestCopyFromModule : BookAbbreviationsUiEvent
    /** Confirm the copy from the module. */
    data object ConfirmCopyFromModule : BookAbbreviationsUiEvent
    /**
     * Answers the confirmation raised by RequestCopyFromModule.
     */
    data object CancelCopyFromModule : BookAbbreviationsUiEvent

    // ──── Sheet-level: editor mode ──────────────────────────────────────────────────────────

    data object EditorSave : BookAbbreviationsUiEvent
    data object EditorCancel : BookAbbreviationsUiEvent

    /** Confirm discarding the editor changes. */
    data object ConfirmDiscard : BookAbbreviationsUiEvent

    /** Keep editing instead of discarding. */
    data object CancelDiscard : BookAbbreviationsUiEvent

    /** Request to close the sheet. */
    data object RequestDismiss : BookAbbreviationsUiEvent
}
