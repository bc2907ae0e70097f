/*
 * Names two outcomes for unsaved style changes: closing the dialog or leaving the edit screen.
 */
package ua.fenvovan.mp.feature.style

enum class AppearanceStyleUnsavedChangesAction {
    CLOSE_DIALOG,
    LEAVE_EDIT_SCREEN,
}
