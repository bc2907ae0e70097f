/*
 * Holds a window's position and size as four fractions under snake_case keys. The values are
 * copied field by field to and from the domain bounds type.
 */
package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.DeviceWorkspaceWindowBounds

@Serializable
data class WorkspaceWindowBoundsDto(
    @SerialName("x_fraction") val xFraction: Double,
    @SerialName("y_fraction") val yFraction: Double,
    @SerialName("width_fraction") val widthFraction: Double,
    @SerialName("height_fraction") val heightFraction: Double,
) {
    /**
     * This method adds no clamping or checks of its own, so a stored width_fraction of 0.5 reaches
     * the domain as 0.5.
     */
    fun toDomain(): DeviceWorkspaceWindowBounds = DeviceWorkspaceWindowBounds(
        xFraction = xFraction,
        yFraction = yFraction,
        widthFraction = widthFraction,
        heightFraction = heightFraction,
    )

    companion object {
        // Used before encoding, with each domain fraction copied to its matching key.
        fun from(domain: DeviceWorkspaceWindowBounds) = WorkspaceWindowBoundsDto(
            xFraction = domain.xFraction,
            yFraction = domain.yFraction,
            widthFraction = domain.widthFraction,
            heightFraction = domain.heightFraction,
        )
    }
}
