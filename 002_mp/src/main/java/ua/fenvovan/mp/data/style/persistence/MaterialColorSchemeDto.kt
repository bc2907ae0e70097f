package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Material color roles of an older interface format; each role may be missing.
 */
@Serializable
data class MaterialColorSchemeDto(
    val background: DayNightColorDto? = null,
    @SerialName("on_background")
    val onBackground: DayNightColorDto? = null,
    val surface: DayNightColorDto? = null,
    @SerialName("on_surface")
    val onSurface: DayNightColorDto? = null,
    @SerialName("on_surface_variant")
    val onSurfaceVariant: DayNightColorDto? = null,
    val outline: DayNightColorDto? = null,
    val primary: DayNightColorDto? = null,
    @SerialName("on_primary")
    val onPrimary: DayNightColorDto? = null,
    @SerialName("primary_container")
    val primaryContainer: DayNightColorDto? = null,
    val secondary: DayNightColorDto? = null,
    val tertiary: DayNightColorDto? = null,
    val error: DayNightColorDto? = null,
    @SerialName("on_error")
    val onError: DayNightColorDto? = null,
)
