package ua.fenvovan.mp.domain.style

/**
 * A text style: a font name from [StyleFontPresets], a size in dp,
 * a color, and bold/italic/underline flags. Manual line spacing lives on
 * [StudyAppearance.linesSpacingRatio] and is combined with [NATURAL_LINE_HEIGHT_EM].
 */
data class StyleTextStyle(
    val fontName: String,
    val textSizeDp: Float,
    val color: DayNightColor,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
) {
    /**
     * At the default ratio 0.95, a body line is 0.95 × 1.2 = 1.14 em tall.
     */
    companion object {
        /** Natural line height in em. */
        const val NATURAL_LINE_HEIGHT_EM = 1.2f
    }
}
