/*
 * Wraps an event sink as a no-argument callback that sends the cancel-initial-download event.
 */
package ua.fenvovan.mp.workspace.ui

internal class CancelInitialDownloadAction(
    private val onEvent: (WorkspaceUiEvent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEvent(WorkspaceUiEvent.CancelInitialDownloadForLocalImport)
    }
}
