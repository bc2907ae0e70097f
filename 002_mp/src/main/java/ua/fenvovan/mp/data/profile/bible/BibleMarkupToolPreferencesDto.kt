/*
 * Converts the three Bible markup tool preference indices between their stored JSON form, keyed by
 * snake_case names, and the domain model, copying each field one to one in both directions.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences

/**
 * Every property has a default of 0, so JSON missing any of these keys still decodes.
 */
@Serializable
data class BibleMarkupToolPreferencesDto(
    @SerialName("word_highlighting_color_index")
    val wordHighlightingColorIndex: Int = 0,
    @SerialName("underline_color_index")
    val underlineColorIndex: Int = 0,
    @SerialName("underline_type_index")
    val underlineTypeIndex: Int = 0
) {
    fun toDomain() = BibleMarkupToolPreferences(
        wordHighlightingColorIndex = wordHighlightingColorIndex,
        underlineColorIndex = underlineColorIndex,
        underlineTypeIndex = underlineTypeIndex
    )

    companion object {
        fun from(domain: BibleMarkupToolPreferences) = BibleMarkupToolPreferencesDto(
            wordHighlightingColorIndex = domain.wordHighlightingColorIndex,
            underlineColorIndex = domain.underlineColorIndex,
            underlineTypeIndex = domain.underlineTypeIndex
        )
    }
}
