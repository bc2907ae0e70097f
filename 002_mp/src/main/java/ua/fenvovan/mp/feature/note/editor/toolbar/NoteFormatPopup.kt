package ua.fenvovan.mp.feature.note.editor.toolbar

/** Popups the note formatting toolbar can open. */
internal enum class NoteFormatPopup {
    /**
     * Its choices come from availableFonts on NoteFormattingToolbarBridge.
     */
    FONT,
    BACKGROUND,
}
