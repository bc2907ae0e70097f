package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.domain.note.html.NoteThemeSnapshot

/**
 * Rebuilds an editor state from new incoming [content], or returns null when the state already
 * serializes to the same content in the same format and no caret is pending.
 */
internal suspend fun rebuiltEditorState(
    current: NoteEditorState,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    content: String,
    isHtml: Boolean,
    pendingCaret: Int?,
): NoteEditorState? {
    // The theme is built only when the current state is HTML. A plain-text state is serialized
    // with a null theme.
    val theme = if (current.isHtml) NoteThemeSnapshot(
        textColors = textColorsHex,
        backgroundColors = backgroundColorsHex,
        normalFontSize = notesBaseFontSizeDp,
    ) else null
    // A pending caret forces a rebuild even when the content and format already match.
    val changed = current.serializedContent(theme) != content ||
        current.isHtml != isHtml || pendingCaret != null
    return if (changed) {
        NoteEditorState.fromStoredContent(
            content = content,
            isHtml = isHtml,
            textColors = textColorsHex,
            backgroundColors = backgroundColorsHex,
            normalFontSizeDp = notesBaseFontSizeDp,
        )
    } else {
        // Null tells the caller to keep the current state.
        null
    }
}
