/*
 * Lists the inline formatting kinds the note editor can switch on or off.
 */
package ua.fenvovan.mp.feature.note.editor

enum class NoteFormatToggle {
    BOLD,
    ITALIC,
    UNDERLINE,
    STRIKETHROUGH,
    SUPERSCRIPT,
    SUBSCRIPT,
}
