package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.AppearanceMode

@Serializable
enum class AppearanceModeDto {
    /**
     * The stored data holds these SerialName strings, not the constant names.
     */
    @SerialName("day")
    DAY,
    @SerialName("night")
    NIGHT,
    @SerialName("system")
    SYSTEM,
    ;

    fun toDomain(): AppearanceMode = when (this) {
        DAY -> AppearanceMode.DAY
        NIGHT -> AppearanceMode.NIGHT
        SYSTEM -> AppearanceMode.SYSTEM
    }

    companion object {
        fun from(domain: AppearanceMode): AppearanceModeDto = when (domain) {
            AppearanceMode.DAY -> DAY
            AppearanceMode.NIGHT -> NIGHT
            AppearanceMode.SYSTEM -> SYSTEM
        }
    }
}
