package ua.fenvovan.mp.domain.profile.workspace

/**
 * Layout mode of a multi-window workspace: side by side or stacked.
 */
enum class WorkspaceLayoutMode { SIDE_BY_SIDE, STACKED }
