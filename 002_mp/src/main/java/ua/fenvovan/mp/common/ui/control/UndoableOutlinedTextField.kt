/*
 * Wraps an outlined text field in an undo/redo edit area, keeping a TextFieldUndoState in step
 * with text owned by the caller. Each recomposition syncs the state from the incoming text, then
 * reads its history and value. Undo, redo and edits pass new text back to the caller through
 * onTextChange. The default state is remembered per undoKey, so a new key starts a fresh state
 * built from the current text.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
fun UndoableOutlinedTextField(
    text: String,
    onTextChange: (String) -> Unit,
    undoKey: Any?,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    readOnly: Boolean = false,
    minLines: Int = 1,
    requestFocusAndKeyboardOnAppear: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    undoState: TextFieldUndoState = remember(undoKey) { TextFieldUndoState(text) },
) {
    // Runs before the history and value reads below, so the buttons and the field see the latest
    // caller text.
    undoState.syncFromOwner(text)
    val canUndo = undoState.history.canUndo
    val canRedo = undoState.history.canRedo
    // A null result from undo skips onTextChange through the safe call. Remembering the lambda
    // keeps it the same instance across recompositions.
    val undo: () -> Unit = remember(undoState, onTextChange) {
        { undoState.undo()?.let(onTextChange) }
    }
    val redo: () -> Unit = remember(undoState, onTextChange) {
        { undoState.redo()?.let(onTextChange) }
    }
    // Passed as activityKey, so each change of the field's value gives the edit area a new key.
    val fieldValue = undoState.value
    UndoRedoEditArea(
        canUndo = canUndo,
        canRedo = canRedo,
        onUndo = undo,
        onRedo = redo,
        activityKey = fieldValue,
        modifier = modifier,
        editable = !readOnly,
        buttonsPadding =
            if (label != null) {
                // Keep clear of the floating label drawn above the field
                PaddingValues(
                    top = UiDimensions.outlinedFieldFloatingLabelClearance + UiDimensions.spaceSm,
                    end = UiDimensions.spaceSm,
                )
            } else {
                PaddingValues(UiDimensions.spaceSm)
            },
    ) {
        InterfaceOutlinedTextField(
            value = undoState.value,
            onValueChange = remember(undoState, onTextChange) {
                { newValue: TextFieldValue ->
                    if (undoState.onValueChange(newValue)) {
                        // The caller hears of an edit only when the undo state's onValueChange
                        // returns true.
                        onTextChange(newValue.text)
                    }
                }
            },
            label = label,
            readOnly = readOnly,
            singleLine = false,
            minLines = minLines,
            requestFocusAndKeyboardOnAppear = requestFocusAndKeyboardOnAppear,
            keyboardOptions = keyboardOptions,
        )
    }
}
