/*
 * Callback that sends DismissArrangementUndoNotice to onEvent on every call.
 */
package ua.fenvovan.mp.workspace.ui

internal class DismissArrangementUndoNoticeAction(private val onEvent: (WorkspaceUiEvent) -> Unit) : () -> Unit {
	override fun invoke(): Unit = onEvent(WorkspaceUiEvent.DismissArrangementUndoNotice)
}
