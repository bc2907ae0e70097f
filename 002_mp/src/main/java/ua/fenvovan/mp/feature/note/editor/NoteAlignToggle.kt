/*
 * Enumerates three alignment values: left, right and center.
 */
package ua.fenvovan.mp.feature.note.editor

enum class NoteAlignToggle {
    LEFT,
    RIGHT,
    CENTER,
}
