/*
 * Defines a closed set of scale commands: preview percentages, a per-window commit, copying one
 * percentage to other windows, or cancellation.
 */
package ua.fenvovan.mp.workspace.contentscale

sealed interface WorkspaceContentScaleUiCommand {
    data class PreviewChanged(
        val biblePercentage: Int?,
        val studyPercentage: Int?,
        val notesPercentage: Int?,
    ) : WorkspaceContentScaleUiCommand

    /**
     * Unlike PreviewChanged, a commit allows null only for the Bible percentage and also carries
     * an interface percentage.
     */
    data class Committed(
        val windowId: String,
        val biblePercentage: Int?,
        val studyPercentage: Int,
        val notesPercentage: Int,
        val interfacePercentage: Int,
    ) : WorkspaceContentScaleUiCommand

    data class CopyBibleScaleToOtherWindows(
        val windowId: String,
        val percentage: Int,
    ) : WorkspaceContentScaleUiCommand

    data object Cancelled : WorkspaceContentScaleUiCommand
}
