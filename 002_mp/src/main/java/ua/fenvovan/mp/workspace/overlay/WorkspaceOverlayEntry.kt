package ua.fenvovan.mp.workspace.overlay

/** One overlay in [WorkspaceViewModel.WorkspaceUiState.overlays]. */
data class WorkspaceOverlayEntry(
    val id: String,
    val overlay: WorkspaceOverlay,
)
