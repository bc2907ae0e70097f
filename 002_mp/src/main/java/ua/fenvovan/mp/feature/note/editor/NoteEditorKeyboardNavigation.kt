/*
 * Maps Home, End, PageUp and PageDown (main and numpad) to caret moves and applies them to a
 * TextFieldValue. actionFor picks an Action from the key and a document-modifier flag. apply then
 * computes the new caret from the selection end, using the text layout for line and page moves. It
 * returns a copy with a moved or extended selection, or null when the move cannot be made. The
 * OffsetMapping converts the field's original offsets into the transformed offsets the layout was
 * built on, and back again after each lookup.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue

internal object NoteEditorKeyboardNavigation {
    enum class Action {
        LINE_START,
        LINE_END,
        DOCUMENT_START,
        DOCUMENT_END,
        PAGE_UP,
        PAGE_DOWN,
    }

    /**
     * A page move travels this fraction of the viewport, so part of the previous page stays in
     * view.
     */
    private const val PageScrollViewportFraction = 0.9f

    /**
     * With the modifier held, Home and End jump to the document ends, while PageUp and PageDown
     * yield null, so no action is taken.
     */
    fun actionFor(key: Key, documentModifier: Boolean): Action? =
        when (key) {
            Key.MoveHome, Key.NumPadMoveHome -> if (documentModifier) Action.DOCUMENT_START else Action.LINE_START
            Key.MoveEnd, Key.NumPadMoveEnd -> if (documentModifier) Action.DOCUMENT_END else Action.LINE_END
            Key.PageUp, Key.NumPadPageUp -> if (documentModifier) null else Action.PAGE_UP
            Key.PageDown, Key.NumPadPageDown -> if (documentModifier) null else Action.PAGE_DOWN
            else -> null
        }

    fun apply(
        value: TextFieldValue,
        action: Action,
        extendSelection: Boolean,
        layout: TextLayoutResult?,
        viewportHeightPx: Int,
        offsetMapping: OffsetMapping = OffsetMapping.Identity,
    ): TextFieldValue? {
        val textLength = value.text.length
        // The selection end is the moving side. When extending, the start stays as the anchor.
        val currentCaret = value.selection.end.coerceIn(0, textLength)
        val newCaret = when (action) {
            Action.DOCUMENT_START -> 0
            Action.DOCUMENT_END -> textLength

            Action.LINE_START -> {
                // Line moves need a layout with at least one line. Without one, apply returns null
                // and leaves the value unchanged.
                val resolvedLayout = layout?.takeIf { it.lineCount > 0 } ?: return null
                val layoutCaret = offsetMapping.originalToTransformed(currentCaret)
                val line = resolvedLayout.getLineForOffset(layoutCaret)
                offsetMapping.transformedToOriginal(resolvedLayout.getLineStart(line))
            }

            Action.LINE_END -> {
                val resolvedLayout = layout?.takeIf { it.lineCount > 0 } ?: return null
                val layoutCaret = offsetMapping.originalToTransformed(currentCaret)
                val line = resolvedLayout.getLineForOffset(layoutCaret)
                // With visibleEnd = true, getLineEnd leaves out trailing whitespace and the line
                // break, so End stops after the last visible character.
                offsetMapping.transformedToOriginal(resolvedLayout.getLineEnd(line, visibleEnd = true))
            }

            // A null from pageCaretOffset, which comes from a zero viewport or an empty layout,
            // aborts the whole action.
            Action.PAGE_UP -> pageCaretOffset(
                layout = layout ?: return null,
                caretOffset = currentCaret,
                viewportHeightPx = viewportHeightPx,
                direction = -1,
                offsetMapping = offsetMapping,
            ) ?: return null

            Action.PAGE_DOWN -> pageCaretOffset(
                layout = layout ?: return null,
                caretOffset = currentCaret,
                viewportHeightPx = viewportHeightPx,
                direction = 1,
                offsetMapping = offsetMapping,
            ) ?: return null
        }.coerceIn(0, textLength)
        // Clearing the composition drops any IME composing region left from the old caret
        // position.
        return value.copy(
            selection = movedSelection(value.selection, newCaret, extendSelection),
            composition = null,
        )
    }

    /**
     * Example: selection 3..5 moved to 10 becomes 3..10 when extending, otherwise a collapsed
     * range at 10. The range can end up reversed when the new caret falls before the start.
     */
    fun movedSelection(current: TextRange, newCaret: Int, extendSelection: Boolean): TextRange =
        if (extendSelection) TextRange(current.start, newCaret) else TextRange(newCaret)

    fun pageCaretOffset(
        layout: TextLayoutResult,
        caretOffset: Int,
        viewportHeightPx: Int,
        direction: Int,
        offsetMapping: OffsetMapping = OffsetMapping.Identity,
    ): Int? {
        // Example: a caret top of 300, a viewport of 1000 and direction 1 give a targetY of 1200.
        // That value is clamped to the layout height, and the offset nearest that point is mapped
        // back to the original text.
        if (viewportHeightPx <= 0 || layout.lineCount <= 0) return null
        val layoutCaretOffset = offsetMapping.originalToTransformed(caretOffset)
            .coerceIn(0, layout.layoutInput.text.length)
        val currentRect = layout.getCursorRect(layoutCaretOffset)
        // The layout height, floored at 0, bounds targetY so the position lookup stays inside the
        // text.
        val maxY = layout.size.height.toFloat().coerceAtLeast(0f)
        // Move the caret by most of a viewport, keeping its horizontal position.
        val targetY = (currentRect.top + direction * viewportHeightPx * PageScrollViewportFraction)
            .coerceIn(0f, maxY)
        val layoutOffset = layout.getOffsetForPosition(Offset(currentRect.left, targetY))
        return offsetMapping.transformedToOriginal(layoutOffset)
    }
}
