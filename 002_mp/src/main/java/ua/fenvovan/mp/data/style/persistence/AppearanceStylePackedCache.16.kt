package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle

@Serializable
data class AppearanceStylePackedCache(
    val study: Study,
) {
    @Serializable
    data class Study(
        val textHighlightColor1: Color?,
        val textHighlightColor2: Color?,
        val textHighlightColor3: Color?,
        val textHighlightColor4: Color?,
        val textHighlightColor5: Color?,
        val backgroundColor: Color,
        val foregroundColor: Color,
        val overrideWorkspaceWindowBackground: Boolean,
        val overrideWorkspaceWindowForeground: Boolean,
        val bodyTextStyle: TextStyle,
        val linesSpacingRatio: Float,
    ) {
        companion object {
            /**
             * Each highlight color goes through ?.let, so an absent color stays null and never
             * reaches Color.from. Background and foreground are non-null and are always converted.
             */
            fun from(study: StudyAppearance): Study =
                Study(
                    textHighlightColor1 = study.textHighlightColor1?.let(Color::from),
                    textHighlightColor2 = study.textHighlightColor2?.let(Color::from),
                    textHighlightColor3 = study.textHighlightColor3?.let(Color::from),
                    textHighlightColor4 = study.textHighlightColor4?.let(Color::from),
                    textHighlightColor5 = study.textHighlightColor5?.let(Color::from),
                    backgroundColor = Color.from(study.backgroundColor),
                    foregroundColor = Color.from(study.foregroundColor),
                    overrideWorkspaceWindowBackground = study.overrideWorkspaceWindowBackground,
                    overrideWorkspaceWindowForeground = study.overrideWorkspaceWindowForeground,
                    bodyTextStyle = TextStyle.from(study.bodyTextStyle),
                    linesSpacingRatio = study.linesSpacingRatio,
                )
        }
    }

    @Serializable
    data class TextStyle(
        val fontName: String,
        val sizeDp: Float,
        val colorDay: String,
        val colorNight: String,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean = false,
    ) {
        /**
         * Reverses from: the two color strings become one DayNightColor, with day first and night
         * second.
         */
        fun toDomain(): StyleTextStyle =
            StyleTextStyle(
                fontName = fontName,
                textSizeDp = sizeDp,
                color = DayNightColor(colorDay, colorNight),
                bold = bold,
                italic = italic,
                underline = underline,
            )

        companion object {
            fun from(style: StyleTextStyle): TextStyle =
                TextStyle(
                    fontName = style.fontName,
                    sizeDp = style.textSizeDp,
                    colorDay = style.color.day,
                    colorNight = style.color.night,
                    bold = style.bold,
                    italic = style.italic,
                    underline = style.underline,
                )
        }
    }
}
