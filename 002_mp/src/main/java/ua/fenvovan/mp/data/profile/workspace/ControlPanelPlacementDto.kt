/*
 * Converts the control panel placement between its serialized form, "top" or "bottom", and the
 * domain enum, in both directions.
 */
package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

@Serializable
enum class ControlPanelPlacementDto {
    @SerialName("top") TOP,
    @SerialName("bottom") BOTTOM;

    fun toDomain(): ControlPanelPlacement = when (this) {
        TOP -> ControlPanelPlacement.TOP
        BOTTOM -> ControlPanelPlacement.BOTTOM
    }

    companion object {
        /**
         * The when has no else branch, so a new domain placement fails to compile until a matching
         * serialized value is added here.
         */
        fun from(domain: ControlPanelPlacement): ControlPanelPlacementDto = when (domain) {
            ControlPanelPlacement.TOP -> TOP
            ControlPanelPlacement.BOTTOM -> BOTTOM
        }
    }
}
