/*
 * Maps a serialized object of interface colors onto eleven nullable properties: nine hold a
 * LegacyDayNightColorDto and the two buttons hold a LegacyPressablePartDto.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the input decodes to null instead of
 * failing, and an empty object still yields an instance; each SerialName repeats its property
 * name, so renaming a property leaves the serialized keys unchanged.
 */
@Serializable
data class LegacyInterfaceAspectColorsDto(
    @SerialName("backgroundColor")
    val backgroundColor: LegacyDayNightColorDto? = null,
    @SerialName("foregroundColor")
    val foregroundColor: LegacyDayNightColorDto? = null,
    @SerialName("separatorColor")
    val separatorColor: LegacyDayNightColorDto? = null,
    @SerialName("hyperlinkTextColor")
    val hyperlinkTextColor: LegacyDayNightColorDto? = null,
    @SerialName("highlightedElementColor")
    val highlightedElementColor: LegacyDayNightColorDto? = null,
    @SerialName("highlightedTextColor")
    val highlightedTextColor: LegacyDayNightColorDto? = null,
    @SerialName("highlightedBackgroundColor")
    val highlightedBackgroundColor: LegacyDayNightColorDto? = null,
    @SerialName("groupBackgroundColor")
    val groupBackgroundColor: LegacyDayNightColorDto? = null,
    @SerialName("opaqueButton")
    val opaqueButton: LegacyPressablePartDto? = null,
    @SerialName("transparentButton")
    val transparentButton: LegacyPressablePartDto? = null,
    @SerialName("ancillaryTextColor")
    val ancillaryTextColor: LegacyDayNightColorDto? = null,
)
