/*
 * Positions a window by order, with an optional weight and device bounds.
 */
package ua.fenvovan.mp.domain.profile.workspace

data class WorkspaceWindowPlacement(
    val order: Int,
    val weight: Double? = null,
    val bounds: DeviceWorkspaceWindowBounds? = null,
)
