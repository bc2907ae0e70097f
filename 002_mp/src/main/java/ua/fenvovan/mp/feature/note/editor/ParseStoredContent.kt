/*
 * Suspending wrapper that hands stored note content and theme settings to
 * NoteEditorState.fromStoredContent, mapping the hex colour lists and base font size onto its
 * parameters.
 */
package ua.fenvovan.mp.feature.note.editor

internal suspend fun parseStoredContent(
    content: String,
    isHtml: Boolean,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
): NoteEditorState = NoteEditorState.fromStoredContent(
    content = content,
    isHtml = isHtml,
    textColors = textColorsHex,
    backgroundColors = backgroundColorsHex,
    normalFontSizeDp = notesBaseFontSizeDp,
)
