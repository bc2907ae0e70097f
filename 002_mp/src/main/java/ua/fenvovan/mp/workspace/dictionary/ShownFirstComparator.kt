/*
 * Sorts windows by descending shown value, with the arguments swapped so shown windows come first.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.workspace.model.WorkspaceWindow

internal class ShownFirstComparator : Comparator<WorkspaceWindow> {
    override fun compare(a: WorkspaceWindow, b: WorkspaceWindow): Int =
        compareValues(b.shown, a.shown)
}
