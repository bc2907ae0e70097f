/*
 * Waits one frame, then calls the caller's event handler with an open-navigation-history event for
 * the given window. The four item labels are passed through unchanged.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.withFrameNanos

internal suspend fun openNavigationHistory(
    onEvent: (WorkspaceUiEvent) -> Unit,
    overflowWindowId: String,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String
) {
    // Wait for the next frame
    withFrameNanos { }
    // Only the window id and labels come from the arguments. The anchor id is the same fixed
    // literal that the other openers here write into their anchor state.
    onEvent(
        WorkspaceUiEvent.OpenNavigationHistory(
            windowId = overflowWindowId,
            clearItemText = navigationHistoryClearItemText,
            copyItemText = navigationHistoryCopyItemText,
            lastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
            lastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
            anchorButtonId = "__overflow_toggle__"
        )
    )
}
