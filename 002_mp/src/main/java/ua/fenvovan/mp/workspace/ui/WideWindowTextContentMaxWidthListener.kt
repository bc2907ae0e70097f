/*
 * Passes each new maximum width for wide-window text content, in dp, to the view model's device
 * display.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.WorkspaceViewModel

class WideWindowTextContentMaxWidthListener(
    private val viewModel: WorkspaceViewModel,
) : (Float) -> Unit {
    override fun invoke(maxWidthDp: Float) {
        viewModel.deviceDisplay.onWideWindowTextContentMaxWidthChanged(maxWidthDp)
    }
}
