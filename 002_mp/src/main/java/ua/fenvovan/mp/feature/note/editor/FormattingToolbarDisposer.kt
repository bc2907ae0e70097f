package ua.fenvovan.mp.feature.note.editor

import androidx.compose.runtime.DisposableEffectResult
import ua.fenvovan.mp.feature.note.editor.toolbar.NoteFormattingToolbarBridge

/**
 * Hides the formatting toolbar when the owning editor leaves the composition.
 */
class FormattingToolbarDisposer(
    private val formattingToolbarBridge: NoteFormattingToolbarBridge,
) : DisposableEffectResult {
    override fun dispose() {
        // Hides the toolbar whether or not it is visible, so it never outlives the editor.
        formattingToolbarBridge.visible = false
    }
}
