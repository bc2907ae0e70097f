/*
 * Holds dp spacing and sizing constants for widget layout, visible only inside this module; every
 * value is an integer dp except the one float ratio.
 */
package ua.fenvovan.mp.domain.widget

/**
 * Shared dp geometry for widget layout.
 */
object WidgetLayoutMetrics {
    internal const val BETWEEN_WIDGETS_DP: Int = 8
    internal const val CONTENT_START_DP: Int = 16
    internal const val CONTENT_END_DP: Int = 4
    internal const val CONTENT_VERTICAL_DP: Int = 16
    internal const val CHROME_WIDTH_DP: Int = 28
    internal const val CHROME_START_GAP_DP: Int = 4
    internal const val CHROME_TOP_DP: Int = 6
    internal const val CHROME_BOTTOM_DP: Int = 4
    internal const val CHROME_BUTTON_MIN_HEIGHT_DP: Int = 40
    internal const val DEFAULT_ANCILLARY_INDENT_DP: Int = 4
    /**
     * This is a unitless scale factor, not a dp value.
     */
    internal const val VERSE_NUMBER_SIZE_RATIO: Float = 0.83f
}
