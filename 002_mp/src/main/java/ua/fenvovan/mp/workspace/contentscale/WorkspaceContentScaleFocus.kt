package ua.fenvovan.mp.workspace.contentscale

/**
 * Content scale group that currently has the focus.
 */
enum class WorkspaceContentScaleFocus {
    /**
     * Each value matches one percentage pair in WorkspaceContentScaleState.
     */
    BIBLE,
    STUDY,
    NOTES,
    INTERFACE,
}
