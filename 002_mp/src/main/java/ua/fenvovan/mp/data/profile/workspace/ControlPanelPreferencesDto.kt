package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPreferences

/**
 * A missing field in the input takes its default: placement is bottom and auto-hide is on.
 * autoHide uses the key auto_hide.
 */
@Serializable
data class ControlPanelPreferencesDto(
    val placement: ControlPanelPlacementDto = ControlPanelPlacementDto.BOTTOM,
    @SerialName("auto_hide") val autoHide: Boolean = true,
) {
    fun toDomain(): ControlPanelPreferences = ControlPanelPreferences(
        placement = placement.toDomain(),
        autoHide = autoHide,
    )

    companion object {
        fun from(domain: ControlPanelPreferences): ControlPanelPreferencesDto = ControlPanelPreferencesDto(
            placement = ControlPanelPlacementDto.from(domain.placement),
            autoHide = domain.autoHide,
        )
    }
}
