/*
 * Turns a workspace event sink into a callback that wraps each relative panel position in a
 * FindInBibleBookPanelPositionChanged event.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition

@Composable
private fun ((WorkspaceUiEvent) -> Unit).rememberFindInBibleBookPanelPositionHandler():
    (FindInBibleBookPanelRelativePosition) -> Unit {
    // Keyed on the sink, so a new lambda is made only when the sink changes.
    return remember(this@rememberFindInBibleBookPanelPositionHandler) {
        { relativePosition ->
            invoke(WorkspaceUiEvent.FindInBibleBookPanelPositionChanged(relativePosition))
        }
    }
}
