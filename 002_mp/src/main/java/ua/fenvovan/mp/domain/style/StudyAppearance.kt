package ua.fenvovan.mp.domain.style

/**
 * The study-screen appearance: the five manually highlighted colors, the
 * default window colors, the body text style, and the manual line spacing.
 *
 * Window foreground and background follow one inheritance rule: a
 * window follows the global [InterfaceAppearance] value, unless its
 * override flag is on, in which case it uses the study-local value.
 */
data class StudyAppearance(
    /** The five manually highlighted colors in menu order. */
    val textHighlightColor1: DayNightColor? = null,
    val textHighlightColor2: DayNightColor? = null,
    val textHighlightColor3: DayNightColor? = null,
    val textHighlightColor4: DayNightColor? = null,
    val textHighlightColor5: DayNightColor? = null,
    /** Default window background and foreground colors. */
    val backgroundColor: DayNightColor = Material1InterfaceColors.colors.backgroundColor,
    val foregroundColor: DayNightColor = Material1InterfaceColors.colors.foregroundColor,
    /**
     * When true, the window opts out of inheriting the global
     * background color and uses this study-local value instead.
     */
    val overrideWorkspaceWindowBackground: Boolean = false,
    /**
     * As [overrideWorkspaceWindowBackground], for the window
     * foreground color.
     */
    val overrideWorkspaceWindowForeground: Boolean = false,
    /** The body text style. */
    val bodyTextStyle: StyleTextStyle = defaultBodyTextStyle(),
    /** Manual line spacing ratio, a multiplier over the natural line height. */
    val linesSpacingRatio: Float = DEFAULT_LINES_SPACING_RATIO,
) {
    /** The manually highlighted color at [index] (0..4, menu order), or null. */
    fun textHighlightColorAt(index: Int): DayNightColor? = when (index) {
        // Index 0 maps to textHighlightColor1, so indices run one below the numbered property
        // names.
        0 -> textHighlightColor1
        1 -> textHighlightColor2
        2 -> textHighlightColor3
        3 -> textHighlightColor4
        // Any index outside 0..4 falls to null, which reads the same as a highlight color that was
        // never set.
        4 -> textHighlightColor5
        else -> null
    }

    /**
     * Resolves a window's background color. Global inheritance applies by
     * default; [overrideWorkspaceWindowBackground] opts back to this study-local
     * value.
     */
    fun resolvedBackgroundColor(interfaceAppearance: InterfaceAppearance): DayNightColor =
        if (overrideWorkspaceWindowBackground) backgroundColor else interfaceAppearance.colors.backgroundColor

    /**
     * Resolves a window's foreground color. Global inheritance applies by default;
     * [overrideWorkspaceWindowForeground] opts back to this study-local value.
     */
    fun resolvedForegroundColor(interfaceAppearance: InterfaceAppearance): DayNightColor =
        if (overrideWorkspaceWindowForeground) foregroundColor else interfaceAppearance.colors.foregroundColor

    /**
     * Resolves the body text style. The color follows [resolvedForegroundColor] so a default workspace
     * window follows the global foreground while an overriding window keeps its own.
     */
    fun resolvedBodyTextStyle(interfaceAppearance: InterfaceAppearance): StyleTextStyle =
        bodyTextStyle.copy(color = resolvedForegroundColor(interfaceAppearance))

    /**
     * Effective body line height in em: [linesSpacingRatio] applied to
     * the natural line height.
     */
    fun lineHeightEm(): Float = linesSpacingRatio * StyleTextStyle.NATURAL_LINE_HEIGHT_EM

    /**
     * With NATURAL_LINE_HEIGHT_EM the ratio bounds give body lines from 0.5 × 1.2 = 0.6 em to 3.0
     * × 1.2 = 3.6 em. DEFAULT_BODY_FONT_NAME and StyleFontPresets.SANS both hold "sans" but are
     * separate constants, so changing one leaves the other as it was. The color passed to
     * defaultBodyTextStyle does not reach the screen through resolvedBodyTextStyle, which always
     * replaces it with the resolved foreground.
     */
    companion object {
        /**
         * Default body text style: the `sans` preset at the default body size,
         * using the given foreground color.
         */
        fun defaultBodyTextStyle(
            foregroundColor: DayNightColor = Material1InterfaceColors.colors.foregroundColor,
        ): StyleTextStyle = StyleTextStyle(
            fontName = StyleFontPresets.SANS,
            textSizeDp = DEFAULT_BODY_TEXT_SIZE_DP,
            color = foregroundColor,
        )

        /** The default body font name. */
        const val DEFAULT_BODY_FONT_NAME = "sans"

        /** The default body text size in dp. */
        const val DEFAULT_BODY_TEXT_SIZE_DP = 18f

        /** Default manual line spacing ratio. */
        const val DEFAULT_LINES_SPACING_RATIO = 0.95f

        /** Manual line spacing lower bound. */
        const val MIN_LINES_SPACING_RATIO = 0.5f

        /** Manual line spacing upper bound. */
        const val MAX_LINES_SPACING_RATIO = 3.0f
    }
}
