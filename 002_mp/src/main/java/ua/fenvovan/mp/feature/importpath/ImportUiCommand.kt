/*
 * Requests to the UI layer: pick files for a session, restart the app, or dismiss.
 */
package ua.fenvovan.mp.feature.importpath

sealed interface ImportUiCommand {
    data class PickFiles(val sessionId: String) : ImportUiCommand
    data object RestartApp : ImportUiCommand
    data object Dismiss : ImportUiCommand
}
