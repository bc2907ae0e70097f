/*
 * Turns key-down events into editor navigation. The key and the Ctrl/Meta state pick an action
 * through NoteEditorKeyboardNavigation. That helper builds the next text field value from the
 * current editor state, the text layout, the viewport height and the display offset mapping. The
 * handler then writes that value back into the editor state. The state holders are read on each
 * event, so every key press works from their current contents.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TransformedText

/**
 * Applies keyboard navigation actions to the editor on key-down events.
 * Returns true when the event was handled.
 */
internal class NoteEditorKeyEventHandler(
    private val displayWithReferences: TransformedText,
    editorStateDelegate: MutableState<NoteEditorState>,
    textLayoutResultDelegate: MutableState<TextLayoutResult?>,
    viewportHeightPxDelegate: MutableIntState,
) : (KeyEvent) -> Boolean {
    val editorStateDelegate = editorStateDelegate
    val textLayoutResultDelegate = textLayoutResultDelegate
    val viewportHeightPxDelegate = viewportHeightPxDelegate

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types return false, so they pass through unhandled.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // Ctrl and Meta both count as the document modifier. A null action means the key is not a
        // navigation key, so the event is left to others.
        val action = NoteEditorKeyboardNavigation.actionFor(
            key = keyEvent.key,
            documentModifier = keyEvent.isCtrlPressed || keyEvent.isMetaPressed,
        ) ?: return false
        // Shift extends the selection. A null result leaves the state untouched and reports the
        // event as unhandled.
        val nextValue = NoteEditorKeyboardNavigation.apply(
            value = readEditorState(editorStateDelegate).textFieldValue,
            action = action,
            extendSelection = keyEvent.isShiftPressed,
            layout = readTextLayoutResult(textLayoutResultDelegate),
            viewportHeightPx = readViewportHeightPx(viewportHeightPxDelegate),
            offsetMapping = displayWithReferences.offsetMapping,
        ) ?: return false
        // Only the text field value is replaced. The other fields of the freshly read state are
        // kept.
        writeEditorState(
            editorStateDelegate,
            readEditorState(editorStateDelegate).copy(textFieldValue = nextValue),
        )
        return true
    }
}
