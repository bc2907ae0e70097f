// A call of WorkspaceHostContent kept out of the desktop build: ModuleHtmlFullScreenController
// declares no clearTransientStateForWindows (its full-screen request is tied to no window).
package ua.fenvovan.mp.workspace.ui

/*
    // The key is the ordered list of shown window ids, so a reorder also reruns the effect. The
    // controller receives the same ids as a set.
    LaunchedEffect(stateDelegate.currentWorkspaceState().windows.shownWindows().map { window -> window.id }) {
        dependencies.moduleHtmlFullScreenController.clearTransientStateForWindows(
            (stateDelegate.currentWorkspaceState().windows).shownWindows().map { window -> window.id }.toSet(),
        )
    }
*/
