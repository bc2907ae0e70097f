/*
 * Which confirmation the remark editor awaits: discard unsaved changes, or delete the remark.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

enum class BibleRemarkEditorConfirmation {
    DISCARD_CHANGES,
    DELETE_REMARK,
}
