/*
 * Handles hardware key presses in the remark balloon editor and acts only on key-down events that
 * map to the document start or end action. The shared note editor navigation helper computes the
 * new text field value, and the handler passes it to the undo state's change handler.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.feature.note.editor.NoteEditorKeyboardNavigation

internal class BibleRemarkBalloonKeyHandler(
    private val undoState: TextFieldUndoState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false leaves the event unconsumed, so key-up and other event types still reach
        // other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        // Either Ctrl or Meta counts as the shortcut modifier.
        val shortcutModifier = event.isCtrlPressed || event.isMetaPressed
        val action =
            NoteEditorKeyboardNavigation.actionFor(key = event.key, documentModifier = shortcutModifier)
                ?: return false
        // Any other navigation action also returns false and leaves the event unconsumed.
        if (action != NoteEditorKeyboardNavigation.Action.DOCUMENT_START &&
            action != NoteEditorKeyboardNavigation.Action.DOCUMENT_END
        ) {
            return false
        }
        // A null result means there is nothing to apply, so the event is not consumed.
        val next = NoteEditorKeyboardNavigation.apply(
            undoState.value,
            action,
            event.isShiftPressed,
            null,
            0,
        ) ?: return false
        undoState.onValueChange(next)
        return true
    }
}
