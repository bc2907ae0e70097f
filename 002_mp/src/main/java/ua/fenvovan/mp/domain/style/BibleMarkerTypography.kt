/*
 * Derives a bold marker text style from a verse style, keeping its font and scaling its size by
 * TEXT_SIZE_RATIO.
 */
package ua.fenvovan.mp.domain.style

/**
 * Shared typography rules for compact Bible-text markers.
 */
object BibleMarkerTypography {
    /**
     * A 16 dp verse size yields 12 dp markers.
     */
    const val TEXT_SIZE_RATIO = 0.75f

    fun markerTextStyle(
        verseTextStyle: StyleTextStyle,
        color: DayNightColor,
    ): StyleTextStyle = StyleTextStyle(
        fontName = verseTextStyle.fontName,
        textSizeDp = verseTextStyle.textSizeDp * TEXT_SIZE_RATIO,
        color = color,
        bold = true,
    )
}
