/*
 * Builds a workspace event callback that passes each event, with the troubleshoot subject, to
 * dispatchWorkspaceUiEvent.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.workspace.WorkspaceViewModel

@Composable
private fun WorkspaceViewModel.rememberWorkspaceEventHandler(
    troubleshootSubject: String,
): (WorkspaceUiEvent) -> Unit {
    // Rebuilt when either the view model or the subject changes.
    return remember(this, troubleshootSubject) {
        { event -> dispatchWorkspaceUiEvent(event, troubleshootSubject) }
    }
}
