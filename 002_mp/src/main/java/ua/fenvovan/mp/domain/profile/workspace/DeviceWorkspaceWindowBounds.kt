package ua.fenvovan.mp.domain.profile.workspace

/**
 * Frame for one window, expressed as fractions of the workspace.
 */
data class DeviceWorkspaceWindowBounds(
    val xFraction: Double,
    val yFraction: Double,
    val widthFraction: Double,
    val heightFraction: Double,
)
