/*
 * Derives the two highlight backgrounds by mixing each mode's interface background with that
 * mode's primary action color through GenerationColorMath.tintWithPrimary. The two public methods
 * differ only in the tint amount they pass. Both go through one helper, which computes the day
 * value from day inputs and the night value from night inputs, never crossing modes.
 */
package ua.fenvovan.mp.data.style.generation

import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceColors

/**
 * Selected-text and activated-hyperlink backgrounds: the interface background
 * tinted toward the primary action color, for day and night separately.
 */
internal object BibleHighlightColorsHeuristic {

    /**
     * The activated-link amount is larger, so an activated link's background moves further toward
     * the primary color than a text selection does.
     */
    private const val SELECTED_TEXT_TINT = 0.14f
    private const val ACTIVATED_HYPERLINK_TINT = 0.32f

    fun selectedTextBackgroundColor(interfaceColors: InterfaceColors): DayNightColor =
        tintedPrimary(
            background = interfaceColors.backgroundColor,
            primary = interfaceColors.primaryActionBackgroundColor,
            amount = SELECTED_TEXT_TINT,
        )

    fun activatedHyperlinkBackgroundColor(interfaceColors: InterfaceColors): DayNightColor =
        tintedPrimary(
            background = interfaceColors.backgroundColor,
            primary = interfaceColors.primaryActionBackgroundColor,
            amount = ACTIVATED_HYPERLINK_TINT,
        )

    /**
     * Each hex string is parsed to ARGB, tinted, and serialized back to hex, once for day and once
     * for night.
     */
    private fun tintedPrimary(
        background: DayNightColor,
        primary: DayNightColor,
        amount: Float,
    ): DayNightColor = DayNightColor(
        day = toRgbHex(
            GenerationColorMath.tintWithPrimary(
                backgroundArgb = DayNightColor.parseColorArgb(background.day).toInt(),
                primaryArgb = DayNightColor.parseColorArgb(primary.day).toInt(),
                amount = amount,
            ),
        ),
        night = toRgbHex(
            GenerationColorMath.tintWithPrimary(
                backgroundArgb = DayNightColor.parseColorArgb(background.night).toInt(),
                primaryArgb = DayNightColor.parseColorArgb(primary.night).toInt(),
                amount = amount,
            ),
        ),
    )

    /**
     * Drops alpha and zero-pads to six lowercase hex digits, so 0xFF00A0FF becomes "#00a0ff".
     */
    private fun toRgbHex(argb: Int): String =
        "#" + (argb and 0x00FFFFFF).toString(16).padStart(6, '0')
}
