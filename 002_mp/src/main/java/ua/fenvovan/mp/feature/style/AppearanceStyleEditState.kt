package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.style.AppearanceStyle

data class AppearanceStyleEditState(
    val baselineStyle: AppearanceStyle,
    val draftStyle: AppearanceStyle,
    val undoStack: List<AppearanceStyleUndoEntry> = emptyList(),
    val redoStack: List<AppearanceStyleUndoEntry> = emptyList(),
) {
    val hasUnsavedChanges: Boolean get() = draftStyle != baselineStyle
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()
    /**
     * Newest first, so history index 0 is the most recent undo entry.
     */
    val undoHistoryLabels: List<String> get() = undoStack.asReversed().map { it.label }

    fun applyChange(label: String, newStyle: AppearanceStyle): AppearanceStyleEditState {
        // A no-op change pushes nothing and leaves the redo stack intact.
        if (newStyle == draftStyle) return this
        // The top entry keeps the style from before the first change in the run, so one undo
        // reverts the whole run.
        if (undoStack.lastOrNull()?.label == label) {
            // Consecutive changes with the same label are folded into the
            // entry already on top of the undo stack instead of pushing a new one.
            return copy(draftStyle = newStyle, redoStack = emptyList())
        }
        val entry = AppearanceStyleUndoEntry(label = label, style = draftStyle)
        return copy(
            draftStyle = newStyle,
            undoStack = undoStack + entry,
            redoStack = emptyList(),
        )
    }

    fun undo(): AppearanceStyleEditState {
        val entry = undoStack.lastOrNull() ?: return this
        return copy(
            draftStyle = entry.style,
            undoStack = undoStack.dropLast(1),
            redoStack = redoStack + AppearanceStyleUndoEntry(label = entry.label, style = draftStyle),
        )
    }

    fun redo(): AppearanceStyleEditState {
        val entry = redoStack.lastOrNull() ?: return this
        return copy(
            draftStyle = entry.style,
            undoStack = undoStack + AppearanceStyleUndoEntry(label = entry.label, style = draftStyle),
            redoStack = redoStack.dropLast(1),
        )
    }

    /**
     * Jumps back to a History entry by undoing every step down to and
     * including the chosen one. Every undone step moves onto the redo stack,
     * so the jump stays redoable.
     */
    fun undoToHistoryIndex(historyIndex: Int): AppearanceStyleEditState {
        // Out-of-range indices, including any index when the stack is empty, leave the state
        // unchanged.
        if (historyIndex !in undoHistoryLabels.indices) return this
        // The chosen entry itself is undone too.
        val stepsToUndo = historyIndex + 1
        // For example, historyIndex 1 undoes the two newest entries.
        return (1..stepsToUndo).fold(this) { state, _ -> state.undo() }
    }

    /**
     * The undo and redo stacks are kept, so undoing after a save makes hasUnsavedChanges true
     * again.
     */
    fun markSaved(): AppearanceStyleEditState = copy(baselineStyle = draftStyle)

    companion object {
        fun fromResolvedStyle(style: AppearanceStyle) = AppearanceStyleEditState(
            baselineStyle = style,
            draftStyle = style,
        )
    }
}
