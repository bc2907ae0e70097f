/*
 * Opens and closes the import and export overlays through the workspace's overlay controller, and
 * keeps a gate that tells startup whether to skip the first module download. Opening import before
 * the profile has loaded sets that gate. Cancelling the download also sets a flag asking for
 * import to be opened later. The gate also checks the shared incoming-import bridge and the
 * overlay stack held in the UI state.
 */
package ua.fenvovan.mp.workspace.importexport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.IncomingImportBridge
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayStack

/**
 * Import / export overlay open/close and the “skip initial module download for this session” gate.
 */
internal class WorkspaceImportExportController(
    private val store: WorkspaceStateStore,
    private val workspace: WorkspaceViewModel,
) {

    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow

    /**
     * Once set to true it is never reset in this class, so the skip holds for this controller's
     * lifetime.
     */
    @Volatile
    private var skipInitialModuleDownload: Boolean = false

    @Volatile
    internal var openImportAfterSkippedInitialDownload: Boolean = false

    private val overlays: WorkspaceOverlayController get() = workspace.overlays

    fun onOpenImport(
        preloadedSessionId: String? = null,
        preloadedStagedFiles: List<Pair<String, String>> = emptyList(),
    ) {
        // Before the profile loads, opening import also stops the first-run download; import is
        // shown now, so no later reopen is requested.
        if (!stateFlow.value.profileLoaded) {
            requestSkipInitialModuleDownload(openImportAfterStartup = false)
        }
        overlays.pushOverlay(
            WorkspaceOverlay.Import(
                preloadedSessionId = preloadedSessionId,
                preloadedStagedFiles = preloadedStagedFiles,
            ),
        )
    }

    /** While first-run module download is running: stop downloading and open import in the UI. */
    fun onCancelInitialDownloadForLocalImport() {
        requestSkipInitialModuleDownload(openImportAfterStartup = true)
        // When the profile is not yet loaded, import is instead left to startup via
        // openImportAfterSkippedInitialDownload.
        if (stateFlow.value.profileLoaded) {
            onOpenImport()
        }
    }

    private fun requestSkipInitialModuleDownload(openImportAfterStartup: Boolean) {
        skipInitialModuleDownload = true
        if (openImportAfterStartup) {
            openImportAfterSkippedInitialDownload = true
        }
        // Progress is cleared only when present, so the state is not updated needlessly.
        if (stateFlow.value.initialDownloadProgress != null) {
            stateFlow.update { it.copy(initialDownloadProgress = null) }
        }
    }

    /**
     * Returns true if any one of four conditions holds, checked in this order.
     */
    internal fun shouldSkipInitialModuleDownload(): Boolean {
        if (skipInitialModuleDownload) return true
        if (IncomingImportBridge.peekPending() != null) return true
        if (IncomingImportBridge.isStaging) return true
        return WorkspaceOverlayStack.containsType(
            stateFlow.value.overlays,
            WorkspaceOverlaySingletonType.Import,
        )
    }

    fun onCloseImport() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.Import)
    }

    fun onOpenExport() {
        overlays.pushOverlay(WorkspaceOverlay.Export)
    }

    fun onCloseExport() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.Export)
    }
}
