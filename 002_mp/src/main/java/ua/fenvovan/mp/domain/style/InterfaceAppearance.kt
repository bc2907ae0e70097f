package ua.fenvovan.mp.domain.style

/**
 * Domain-level snapshot of the app interface look (colors + metrics).
 */
data class InterfaceAppearance(
    /**
     * Optional id of the style the interface colors come from.
     */
    val colorsFromStyle: String? = null,
    /**
     * Optional id of the style the interface typography comes from.
     */
    val typographyFromStyle: String? = null,
    val colors: InterfaceColors = Material1InterfaceColors.colors,

    val windowControlColorsMode: WindowControlColorsMode = WindowControlColorsMode.PANEL,
    val windowControlStripBackgroundColor: DayNightColor? = null,
    val windowControlStripForegroundColor: DayNightColor? = null,

    val windowMarginDp: Float = DEFAULT_WINDOW_MARGIN_DP,
    val panelElevationDp: Float = DEFAULT_PANEL_ELEVATION_DP,
    val windowControlsHeightDp: Float = DEFAULT_WINDOW_CONTROLS_HEIGHT_DP,
    val windowControlButtonWidthDp: Float = DEFAULT_WINDOW_CONTROL_BUTTON_WIDTH_DP,
) {
    /**
     * Each MIN/MAX pair bounds one metric, and every default lies inside its range. For example,
     * the margin default of 18 falls within 0..48.
     */
    companion object {
        const val DEFAULT_WINDOW_MARGIN_DP = 18f
        const val MIN_WINDOW_MARGIN_DP = 0f
        const val MAX_WINDOW_MARGIN_DP = 48f

        /**
         * Elevation has no MIN/MAX pair, unlike the other metrics.
         */
        const val DEFAULT_PANEL_ELEVATION_DP = 10f

        const val DEFAULT_WINDOW_CONTROLS_HEIGHT_DP = 38f
        /**
         * Default height 38 and width 35 both fall within their 20..100 ranges.
         */
        const val DEFAULT_WINDOW_CONTROL_BUTTON_WIDTH_DP = 35f
        const val MIN_WINDOW_CONTROLS_HEIGHT_DP = 20f
        const val MAX_WINDOW_CONTROLS_HEIGHT_DP = 100f
        const val MIN_WINDOW_CONTROL_BUTTON_WIDTH_DP = 20f
        const val MAX_WINDOW_CONTROL_BUTTON_WIDTH_DP = 100f
    }
}
