package ua.fenvovan.mp.domain.style

/**
 * Bible text geometry for the Material1 family, in dp.
 */
object Material1BibleDimensions {
    /**
     * Vertical word-activation padding is half the horizontal value.
     */
    const val SUPERSCRIPT_BASELINE_SHIFT_DP = 2.0f
    const val WORD_ACTIVATION_PADDING_HORIZONTAL_DP = 2.0f
    const val WORD_ACTIVATION_PADDING_VERTICAL_DP = 1.0f
    /**
     * Zero, so subheadings get no horizontal inset.
     */
    const val SUBHEADING_HORIZONTAL_PADDING_DP = 0.0f
    const val PARAGRAPH_VERSE_TOP_PADDING_DP = 13.0f
}
