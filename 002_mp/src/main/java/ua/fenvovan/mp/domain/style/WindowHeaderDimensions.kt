/*
 * Holds a style's window-header height and button width, reading them from a style with of and
 * writing them back with appliedTo.
 */
package ua.fenvovan.mp.domain.style

/**
 * The window-header height and window-control button width of a style, in dp.
 */
data class WindowHeaderDimensions(
    val heightDp: Float,
    val buttonWidthDp: Float,
) {
    fun appliedTo(style: AppearanceStyle): AppearanceStyle {
        val interfaceAppearance = style.interfaceAppearance
        // When the values already match, the same style instance is returned and no copy is made.
        if (of(style) == this) return style
        return style.copy(
            interfaceAppearance =
                interfaceAppearance.copy(
                    windowControlsHeightDp = heightDp,
                    windowControlButtonWidthDp = buttonWidthDp,
                ),
        )
    }

    /**
     * Clamps each value to the range 20 to 100 dp, so 12 becomes 20 and 150 becomes 100. appliedTo
     * writes values as given, without clamping.
     */
    fun normalized(): WindowHeaderDimensions =
        WindowHeaderDimensions(
            heightDp = heightDp.coerceIn(20f, 100f),
            buttonWidthDp = buttonWidthDp.coerceIn(20f, 100f),
        )

    companion object {
        fun of(style: AppearanceStyle): WindowHeaderDimensions =
            WindowHeaderDimensions(
                heightDp = style.interfaceAppearance.windowControlsHeightDp,
                buttonWidthDp = style.interfaceAppearance.windowControlButtonWidthDp,
            )
    }
}
