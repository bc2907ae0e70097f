/*
 * Describes widget text styling (alignment, size, day/night color, bold, italic), with presets for
 * verse, position and comment text.
 */
package ua.fenvovan.mp.domain.widget

import ua.fenvovan.mp.domain.style.DayNightColor

data class WidgetTextAppearance(
    val alignment: WidgetTextAlignment = WidgetTextAlignment.START,
    val fontSizeSp: Float = DEFAULT_VERSE_SIZE_SP,
    val color: DayNightColor = DayNightColor("#ffffff", "#ffffff"),
    val bold: Boolean = false,
    val italic: Boolean = false,
) {
    /**
     * Clamps font size into 8–40 sp, so 50 becomes 40 and 5 becomes 8; other fields are kept.
     */
    fun normalized(): WidgetTextAppearance =
        copy(fontSizeSp = fontSizeSp.coerceIn(MIN_FONT_SIZE_SP, MAX_FONT_SIZE_SP))

    companion object {
        const val DEFAULT_VERSE_SIZE_SP = 15f
        const val DEFAULT_ANCILLARY_SIZE_SP = 13f
        const val MIN_FONT_SIZE_SP = 8f
        const val MAX_FONT_SIZE_SP = 40f

        // Ancillary preset at 13 sp, using one color for both day and night.
        fun positionDefault() = WidgetTextAppearance(
            fontSizeSp = DEFAULT_ANCILLARY_SIZE_SP,
            color = DayNightColor("#e4e4e4", "#e4e4e4"),
        )

        // Same as the position preset, but italic.
        fun commentDefault() = WidgetTextAppearance(
            fontSizeSp = DEFAULT_ANCILLARY_SIZE_SP,
            color = DayNightColor("#e4e4e4", "#e4e4e4"),
            italic = true,
        )
    }
}
