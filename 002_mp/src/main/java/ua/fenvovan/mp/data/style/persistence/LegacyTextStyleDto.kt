/*
 * Holds text style settings as a kotlinx-serializable data class.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so input that lacks any key still decodes and
 * leaves that field null.
 */
@Serializable
data class LegacyTextStyleDto(
    val fontName: String? = null,
    val textSize: Float? = null,
    val listFontName: String? = null,
    val listFontSize: Float? = null,
    val dayAndNightColor: LegacyDayNightColorDto? = null,
    val isBold: Boolean? = null,
    val isItalic: Boolean? = null,
    val isUnderlined: Boolean? = null,
    val isFixedUnderlined: Boolean? = null
)
