package ua.fenvovan.mp.workspace.contentscale

/**
 * Content scale percentages per group; the `entry*` values are the ones
 * the editing started with.
 */
data class WorkspaceContentScaleState(
    val windowId: String,
    val hasBibleWindow: Boolean,
    val focus: WorkspaceContentScaleFocus,
    val entryBiblePercentage: Int,
    val biblePercentage: Int,
    val entryStudyPercentage: Int,
    val studyPercentage: Int,
    val entryNotesPercentage: Int,
    val notesPercentage: Int,
    val entryInterfacePercentage: Int,
    val interfacePercentage: Int,
)
