/*
 * Keeps a text field's current value and its undo/redo history in Compose snapshot state, so
 * readers recompose when either changes. Text from the owning screen enters through syncFromOwner,
 * user edits through onValueChange, and undo or redo swap in a stored snapshot. Undo and redo
 * return the restored text for the caller to pass back to the owner.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.time.Clock
import ua.fenvovan.mp.common.text.TextEditHistory

// Text field value with undo/redo history; both are held in snapshot state.
@Stable
class TextFieldUndoState(initialText: String) {
    /**
     * The cursor starts collapsed at the end, e.g. "abc" gives TextRange(3).
     */
    private val valueState = mutableStateOf(TextFieldValue(initialText, TextRange(initialText.length)))
    private val historyState = mutableStateOf(TextEditHistory<TextFieldValue>())
    /**
     * Last text seen from the owner, used to ignore repeated syncs of the same text.
     */
    private var lastOwnerText = initialText

    var value: TextFieldValue
        get() = valueState.value
        private set(value) {
            valueState.value = value
        }

    var history: TextEditHistory<TextFieldValue>
        get() = historyState.value
        private set(history) {
            historyState.value = history
        }

    fun syncFromOwner(text: String) {
        // A recomposition passing unchanged owner text returns here, so user edits made since are
        // not overwritten.
        if (text == lastOwnerText) {
            return
        }
        lastOwnerText = text
        // Owner text that echoes what the field already shows, such as the result of undo, records
        // nothing.
        if (text == value.text) {
            return
        }
        // The value being replaced is pushed first so undo can return to it.
        history = history.recordChange(value)
        value = TextFieldValue(text, TextRange(text.length))
    }

    fun onValueChange(next: TextFieldValue): Boolean {
        // Selection-only moves are stored but never recorded; the result tells the caller whether
        // to forward the text.
        val textChanged = next.text != value.text
        if (textChanged) {
            history = history.recordTextChange(
                before = value,
                beforeText = value.text,
                afterText = next.text,
                nowMillis = Clock.System.now().toEpochMilliseconds()
            )
        }
        value = next
        return textChanged
    }

    fun undo(): String? {
        val step = history.undo(value) ?: return null
        return applyStep(step)
    }

    fun redo(): String? {
        val step = history.redo(value) ?: return null
        return applyStep(step)
    }

    private fun applyStep(step: TextEditHistory.Step<TextFieldValue>): String {
        history = step.history
        // Drop the IME composition range from the restored snapshot.
        value = step.snapshot.copy(composition = null)
        return value.text
    }
}
