/*
 * Sends the undo-arrangement-change event through the given event handler each time it is invoked.
 */
package ua.fenvovan.mp.workspace.ui

internal class UndoArrangementChangeAction(
    private val onEvent: (WorkspaceUiEvent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEvent(WorkspaceUiEvent.UndoArrangementChange)
    }
}
