package ua.fenvovan.mp.workspace.contentscale

/**
 * Events for the content-scale editor; as the interface is sealed, an exhaustive `when` over it
 * must be updated whenever an event is added.
 */
sealed interface WorkspaceContentScaleUiEvent {
    /**
     * Opens the editor for the target window, starting from the given
     * [initial*] percentages.
     */
    data class Open(
        val windowId: String,
        val hasBibleWindow: Boolean,
        val focus: WorkspaceContentScaleFocus,
        val initialBiblePercentage: Int,
        val initialStudyPercentage: Int,
        val initialNotesPercentage: Int,
        val initialInterfacePercentage: Int,
    ) : WorkspaceContentScaleUiEvent

    data object Close : WorkspaceContentScaleUiEvent

    /**
     * Each setter carries one surface's value as given, and nothing here limits its range.
     */
    data class SetBiblePercentage(val raw: Int) : WorkspaceContentScaleUiEvent

    data class SetStudyPercentage(val raw: Int) : WorkspaceContentScaleUiEvent

    data class SetNotesPercentage(val raw: Int) : WorkspaceContentScaleUiEvent

    data class SetInterfacePercentage(val raw: Int) : WorkspaceContentScaleUiEvent

    /** Copies the current screen's Bible-surface percentage to the other open windows. */
    data object CopyBibleScaleToOtherWindows : WorkspaceContentScaleUiEvent

    data object Cancel : WorkspaceContentScaleUiEvent

    data object Commit : WorkspaceContentScaleUiEvent
}
