/*
 * Decodes a legacy pressable element's colors for the enabled, disabled and pressed states; each
 * state is an optional colored part that stays null when its key is missing.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegacyPressablePartDto(
    @SerialName("enabledState")
    val enabledState: LegacyColoredPartDto? = null,
    @SerialName("disabledState")
    val disabledState: LegacyColoredPartDto? = null,
    @SerialName("pressedState")
    val pressedState: LegacyColoredPartDto? = null,
)
