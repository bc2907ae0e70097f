package ua.fenvovan.mp.workspace.ui

import kotlin.comparisons.compareValues

import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Orders windows by z-index, treating the maximized window as having z-index 10000 so it sorts
 * after the others. Does not change [WorkspaceWindow.zIndex].
 */
private class WindowZIndexComparator(
    private val maximizedWindowId: String?,
) : Comparator<WorkspaceWindow> {
    override fun compare(
        a: WorkspaceWindow,
        b: WorkspaceWindow,
    ): Int {
        // 10000 must exceed every real zIndex, or a window could sort above the maximized one.
        val za = if (a.id == maximizedWindowId) 10000.0f else a.zIndex
        val zb = if (b.id == maximizedWindowId) 10000.0f else b.zIndex
        // Ties return 0, so a stable sort keeps list order.
        return compareValues(za, zb)
    }
}
