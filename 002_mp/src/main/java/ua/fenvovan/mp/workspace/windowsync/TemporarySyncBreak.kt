package ua.fenvovan.mp.workspace.windowsync

/**
 * Sync flags to restore once a temporary break of Bible window synchronization ends.
 *
 * @param targetWindowId Window the temporary break applies to.
 */
data class TemporarySyncBreak(
    val targetWindowId: String,
    val restoreWorkspaceSynchronizeBibleWindows: Boolean = false,
    val restoreWindowSynchronize: Boolean = false,
)
