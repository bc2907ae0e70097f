package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.StudyAppearance

/**
 * Serializable snapshot of the appearance style.
 */
@Serializable
class AppearanceStylePackedCache(
    val uiFontSizePt: Float,
    val omitAccents: Boolean,
    val systemFontName: String? = null,
    val lightInterface: InterfacePalette,
    val darkInterface: InterfacePalette,
    val lightStudy: Study,
    val darkStudy: Study,
) {
    /**
     * Holds thirteen required colours plus an optional balloon background. It is not a data class,
     * so two palettes with equal colours are still unequal under ==.
     */
    @Serializable
    class InterfacePalette(
        val backgroundColor: Color,
        val panelBackgroundColor: Color,
        val foregroundColor: Color,
        val ancillaryTextColor: Color,
        val separatorColor: Color,
        val primaryActionBackgroundColor: Color,
        val primaryActionForegroundColor: Color,
        val hyperlinkColor: Color,
        val selectionForegroundColor: Color,
        val selectionBackgroundColor: Color,
        val secondaryActionForegroundColor: Color,
        val destructiveActionBackgroundColor: Color,
        val destructiveActionForegroundColor: Color,
        val balloonBackgroundColor: Color? = null,
    ) {
        companion object {
            /**
             * Copies each domain colour field one to one through Color.from. The balloon colour is
             * always wrapped here, so a palette built this way never has null in that field, while
             * a decoded one may.
             */
            fun from(colors: InterfaceColors): InterfacePalette {
                return InterfacePalette(
                    backgroundColor = Color.from(colors.backgroundColor),
                    panelBackgroundColor = Color.from(colors.panelBackgroundColor),
                    foregroundColor = Color.from(colors.foregroundColor),
                    ancillaryTextColor = Color.from(colors.ancillaryTextColor),
                    separatorColor = Color.from(colors.separatorColor),
                    primaryActionBackgroundColor = Color.from(colors.primaryActionBackgroundColor),
                    primaryActionForegroundColor = Color.from(colors.primaryActionForegroundColor),
                    hyperlinkColor = Color.from(colors.hyperlinkColor),
                    selectionForegroundColor = Color.from(colors.selectionForegroundColor),
                    selectionBackgroundColor = Color.from(colors.selectionBackgroundColor),
                    secondaryActionForegroundColor = Color.from(colors.secondaryActionForegroundColor),
                    destructiveActionBackgroundColor = Color.from(colors.destructiveActionBackgroundColor),
                    destructiveActionForegroundColor = Color.from(colors.destructiveActionForegroundColor),
                    balloonBackgroundColor = Color.from(colors.balloonBackgroundColor),
                )
            }
        }
    }

    @Serializable
    class Color(
        val day: Int,
        val night: Int,
    ) {
        companion object {
            fun from(color: DayNightColor): Color {
                return Color(
                    day = color.day,
                    night = color.night,
                )
            }
        }

        fun toDomain(): DayNightColor {
            return DayNightColor(
                day = day,
                night = night,
            )
        }
    }

    @Serializable
    data class TextStyle(
        val fontSizePt: Float,
        val isBold: Boolean,
        val isItalic: Boolean,
    ) {
        companion object {
            fun from(style: AppearanceTextStyle): TextStyle {
                return TextStyle(
                    fontSizePt = style.fontSizePt,
                    isBold = style.isBold,
                    isItalic = style.isItalic,
                )
            }
        }

        fun toDomain(): AppearanceTextStyle {
            return AppearanceTextStyle(
                fontSizePt = fontSizePt,
                isBold = isBold,
                isItalic = isItalic,
            )
        }
    }

    /**
     * The five highlight colours are optional and default to null. Background, foreground, body
     * text style, both override flags and the spacing ratio must be present when decoding.
     */
    @Serializable
    data class Study(
        val textHighlightColor1: Color? = null,
        val textHighlightColor2: Color? = null,
        val textHighlightColor3: Color? = null,
        val textHighlightColor4: Color? = null,
        val textHighlightColor5: Color? = null,
        val backgroundColor: Color,
        val foregroundColor: Color,
        val overrideWorkspaceWindowBackground: Boolean,
        val overrideWorkspaceWindowForeground: Boolean,
        val bodyTextStyle: TextStyle,
        val linesSpacingRatio: Float,
    ) {
        companion object {
            /**
             * Null highlight colours stay null through the safe call. Present highlight colours
             * and the two required colours go through Color.from, and the body style goes through
             * TextStyle.from.
             */
            fun from(style: StudyAppearance): Study {
                return Study(
                    textHighlightColor1 = style.textHighlightColor1?.let { Color.from(it) },
                    textHighlightColor2 = style.textHighlightColor2?.let { Color.from(it) },
                    textHighlightColor3 = style.textHighlightColor3?.let { Color.from(it) },
                    textHighlightColor4 = style.textHighlightColor4?.let { Color.from(it) },
                    textHighlightColor5 = style.textHighlightColor5?.let { Color.from(it) },
                    backgroundColor = Color.from(style.backgroundColor),
                    foregroundColor = Color.from(style.foregroundColor),
                    overrideWorkspaceWindowBackground = style.overrideWorkspaceWindowBackground,
                    overrideWorkspaceWindowForeground = style.overrideWorkspaceWindowForeground,
                    bodyTextStyle = TextStyle.from(style.bodyTextStyle),
                    linesSpacingRatio = style.linesSpacingRatio,
                )
            }
        }

        /**
         * Arguments are passed by position, so their order must match the StudyAppearance
         * constructor. Swapping the two boolean flags or two highlight colours here would still
         * compile but would assign values to the wrong settings.
         */
        fun toDomain(): StudyAppearance {
            return StudyAppearance(
                textHighlightColor1?.toDomain(),
                textHighlightColor2?.toDomain(),
                textHighlightColor3?.toDomain(),
                textHighlightColor4?.toDomain(),
                textHighlightColor5?.toDomain(),
                backgroundColor.toDomain(),
                foregroundColor.toDomain(),
                overrideWorkspaceWindowBackground,
                overrideWorkspaceWindowForeground,
                bodyTextStyle.toDomain(),
                linesSpacingRatio,
            )
        }
    }
}
