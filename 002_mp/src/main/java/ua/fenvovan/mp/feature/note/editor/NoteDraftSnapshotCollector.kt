/*
 * Adapts the view model as a flow collector so that each emitted draft snapshot is applied to the
 * editor with no pending caret offset.
 */
package ua.fenvovan.mp.feature.note.editor

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.note.draft.NoteDraftSnapshot

internal class NoteDraftSnapshotCollector(
    private val viewModel: NoteEditorViewModel,
) : FlowCollector<NoteDraftSnapshot> {
    override suspend fun emit(value: NoteDraftSnapshot) {
        viewModel.applySnapshot(value, pendingCaretOffset = null)
    }
}
