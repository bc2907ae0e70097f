package ua.fenvovan.mp.domain.profile.workspace

/**
 * A workspace layout mode together with the flow rules applied to it.
 */
data class WorkspaceArrangement(
    val mode: WorkspaceLayoutMode,
    val rules: WorkspaceFlowRules = WorkspaceFlowRules(),
) {
    companion object {
        /**
         * Landscape places windows side by side and portrait stacks them; both use default flow
         * rules.
         */
        val DEFAULT_LANDSCAPE = WorkspaceArrangement(WorkspaceLayoutMode.SIDE_BY_SIDE)
        val DEFAULT_PORTRAIT = WorkspaceArrangement(WorkspaceLayoutMode.STACKED)
    }
}
