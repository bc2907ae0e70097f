/*
 * Holds the interface's colour slots as a kotlinx.serialization record, with each slot read and
 * written as a DayNightColorDto under the snake_case JSON key named by its SerialName.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property defaults to null, so a JSON object that lacks a key still decodes, leaving that
 * slot null. JsonNames adds an alternative key that is accepted only while decoding. For example,
 * input with surface_color fills panelBackgroundColor. Encoding always writes the SerialName, so
 * that same value is written back out as panel_background_color.
 */
@Serializable
data class InterfaceColorsDto(
    @SerialName("background_color") val backgroundColor: DayNightColorDto? = null,
    @SerialName("panel_background_color")
    @JsonNames("surface_color")
    val panelBackgroundColor: DayNightColorDto? = null,
    @SerialName("balloon_background_color") val balloonBackgroundColor: DayNightColorDto? = null,
    @SerialName("foreground_color") val foregroundColor: DayNightColorDto? = null,
    @SerialName("ancillary_text_color") val ancillaryTextColor: DayNightColorDto? = null,
    @SerialName("separator_color") val separatorColor: DayNightColorDto? = null,
    @SerialName("primary_action_background_color")
    @JsonNames("accent_color")
    val primaryActionBackgroundColor: DayNightColorDto? = null,
    @SerialName("primary_action_foreground_color")
    @JsonNames("on_accent_color")
    val primaryActionForegroundColor: DayNightColorDto? = null,
    @SerialName("hyperlink_color") val hyperlinkColor: DayNightColorDto? = null,
    @SerialName("selection_foreground_color")
    @JsonNames("highlight_color")
    val selectionForegroundColor: DayNightColorDto? = null,
    @SerialName("selection_background_color")
    @JsonNames("selected_background_color")
    val selectionBackgroundColor: DayNightColorDto? = null,
    @SerialName("secondary_action_foreground_color")
    @JsonNames("secondary_action_color")
    val secondaryActionForegroundColor: DayNightColorDto? = null,
    @SerialName("destructive_action_background_color")
    @JsonNames("error_color")
    val destructiveActionBackgroundColor: DayNightColorDto? = null,
    @SerialName("destructive_action_foreground_color")
    @JsonNames("on_error_color")
    val destructiveActionForegroundColor: DayNightColorDto? = null,
)
