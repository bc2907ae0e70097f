/*
 * Orders workspace windows by ascending z-index, treating the maximized window's z-index as
 * 10000f.
 */
package ua.fenvovan.mp.workspace.ui

import kotlin.comparisons.compareValues

import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Example: a maximized window at zIndex 2 against another at 5 compares 10000f with 5, so sorting
 * places it last.
 */
private class MaximizedWindowComparator(
    private val maximizedWindowId: String?,
) : Comparator<WorkspaceWindow> {
    // The maximized window gets a z-index high enough to sort above all others.
    override fun compare(a: WorkspaceWindow, b: WorkspaceWindow): Int =
        compareValues(
            if (a.id == maximizedWindowId) 10_000f else a.zIndex,
            if (b.id == maximizedWindowId) 10_000f else b.zIndex,
        )
}
