/*
 * Holds the copying and sharing preset names from a legacy profile; each defaults to "main" when
 * missing.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegacyProfileBehaviorDto(
    @SerialName("copying_preset") val copyingSet: String = "main",
    @SerialName("sharing_preset") val sharingSet: String = "main",
)
