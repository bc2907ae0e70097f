package ua.fenvovan.mp.domain.modulehtml

import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.DayNightColor

/**
 * Color table mapping numeric text-color indexes to CSS colors.
 *
 * [fromAppearanceStyle] builds it from an [AppearanceStyle].
 */
data class ModuleHtmlThemeColors(
    /** Index 0: the default body text color. */
    val text: String,
    val red: String, // index 1
    val green: String, // index 2
    val blue: String, // index 3
    val purple: String, // index 4
    val grey: String, // index 5
    val footnoteMarker: String, // index 10
) {
    /**
     * Maps a numeric color index (0–5, or 10 for the footnote marker) to its CSS color.
     * Returns `null` for anything unrecognized.
     */
    fun cssForIndex(index: Int): String? = when (index) {
        0 -> text
        1 -> red
        2 -> green
        3 -> blue
        4 -> purple
        5 -> grey
        // The indexes are not contiguous. Indexes 6–9 fall through to null.
        10 -> footnoteMarker
        else -> null
    }

    companion object {
        /**
         * Defaults are in the same order as index 1–5, so list position = color index − 1. For
         * example, position 0 is the red default.
         */
        private val DefaultHighlightColors = listOf(
            DayNightColor("#c00000", "#c00000"),
            DayNightColor("#008000", "#00b000"),
            DayNightColor("#0000ff", "#0080ff"),
            DayNightColor("#c000c0", "#b000b0"),
            DayNightColor("#707070", "#686868"),
        )

        /**
         * Only the five highlight colors fall back to defaults. Text and footnote marker always
         * come from the style.
         */
        fun fromAppearanceStyle(
            style: AppearanceStyle,
            useNightMode: Boolean,
        ): ModuleHtmlThemeColors {
            val study = style.study
            return ModuleHtmlThemeColors(
                text = style.resolvedStudyForegroundColor().resolve(useNightMode).toCssHex(),
                red = study.textHighlightColor1.orDefault(useNightMode, 0),
                green = study.textHighlightColor2.orDefault(useNightMode, 1),
                blue = study.textHighlightColor3.orDefault(useNightMode, 2),
                purple = study.textHighlightColor4.orDefault(useNightMode, 3),
                grey = study.textHighlightColor5.orDefault(useNightMode, 4),
                footnoteMarker = style.bible.footnoteAndCommentaryLinkTextStyle.color
                    .resolve(useNightMode)
                    .toCssHex(),
            )
        }

        private fun DayNightColor?.orDefault(
            useNightMode: Boolean,
            index: Int,
        ): String {
            // The index must be 0–4. Any other value throws, because the default list has five
            // entries.
            val color = this ?: DefaultHighlightColors[index]
            return color.resolve(useNightMode).toCssHex()
        }
    }
}
