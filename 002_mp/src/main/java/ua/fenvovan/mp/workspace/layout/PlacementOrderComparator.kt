/*
 * Sorts windows by the order of their placement, looked up by window id. A window with no
 * placement gets Int.MAX_VALUE, so it sorts after placed windows.
 */
package ua.fenvovan.mp.workspace.layout

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowPlacement
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/** Orders windows by their placement order; windows without a placement sort last. */
class PlacementOrderComparator(
    private val placementsById: Map<String, WorkspaceWindowPlacement>,
) : Comparator<WorkspaceWindow?> {
    override fun compare(left: WorkspaceWindow?, right: WorkspaceWindow?): Int {
        // Null windows are rejected: the !! throws NullPointerException.
        val leftOrder = placementsById[left!!.id]?.order ?: Int.MAX_VALUE
        val rightOrder = placementsById[right!!.id]?.order ?: Int.MAX_VALUE
        // compareTo avoids the overflow that subtracting Int.MAX_VALUE from a negative order would
        // cause.
        return leftOrder.compareTo(rightOrder)
    }
}
