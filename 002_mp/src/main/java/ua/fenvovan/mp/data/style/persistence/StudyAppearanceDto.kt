/*
 * Holds persisted study appearance settings for kotlinx.serialization, which maps each property to
 * the snake_case key in its @SerialName. Every field is nullable and defaults to null, so input
 * that lacks a key still decodes and leaves that setting null.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Groups five numbered highlight colors, a background color and a foreground color, each a
 * DayNightColorDto, with two Boolean override flags, a body text style and a Float line spacing
 * ratio.
 */
@Serializable
data class StudyAppearanceDto(
    @SerialName("text_highlight_color_1") val textHighlightColor1: DayNightColorDto? = null,
    @SerialName("text_highlight_color_2") val textHighlightColor2: DayNightColorDto? = null,
    @SerialName("text_highlight_color_3") val textHighlightColor3: DayNightColorDto? = null,
    @SerialName("text_highlight_color_4") val textHighlightColor4: DayNightColorDto? = null,
    @SerialName("text_highlight_color_5") val textHighlightColor5: DayNightColorDto? = null,
    @SerialName("background_color") val backgroundColor: DayNightColorDto? = null,
    @SerialName("foreground_color") val foregroundColor: DayNightColorDto? = null,
    @SerialName("override_workspace_window_background") val overrideWorkspaceWindowBackground: Boolean? = null,
    @SerialName("override_workspace_window_foreground") val overrideWorkspaceWindowForeground: Boolean? = null,
    @SerialName("body_text_style") val bodyTextStyle: TextStyleDto? = null,
    @SerialName("lines_spacing_ratio") val linesSpacingRatio: Float? = null
)
