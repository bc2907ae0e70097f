/*
 * Holds persisted interface appearance settings as a kotlinx.serialization data class that maps
 * snake_case JSON keys onto camelCase properties. Every property is nullable and defaults to null,
 * so an object missing any key still decodes, and the missing value stays null for callers to
 * resolve. Colours use nested DayNightColorDto, InterfaceColorsDto and MaterialColorSchemeDto
 * objects, while sizes are plain Float values.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class InterfaceAppearanceDto(
    @SerialName("colors_from_style")
    val colorsFromStyle: String? = null,
    @SerialName("typography_from_style")
    val typographyFromStyle: String? = null,
    @SerialName("interface_window")
    @JsonNames("colors")
    val interfaceWindow: InterfaceColorsDto? = null,
    @SerialName("workspace_window")
    @JsonNames("main_window_controls", "main_window_controls_colors")
    val workspaceWindow: InterfaceColorsDto? = null,
    @SerialName("window_control_colors_mode")
    val windowControlColorsMode: String? = null,
    @SerialName("window_control_strip_background_color")
    val windowControlStripBackgroundColor: DayNightColorDto? = null,
    @SerialName("window_control_strip_foreground_color")
    val windowControlStripForegroundColor: DayNightColorDto? = null,
    @SerialName("window_margin")
    val windowMarginDp: Float? = null,
    @SerialName("header_area_elevation")
    val headerAreaElevationDp: Float? = null,
    @SerialName("panel_elevation")
    val panelElevationDp: Float? = null,
    @SerialName("window_controls_height")
    val windowControlsHeightDp: Float? = null,
    @SerialName("window_control_button_width")
    val windowControlButtonWidthDp: Float? = null,
    @SerialName("color_scheme")
    val colorScheme: MaterialColorSchemeDto? = null,
    @SerialName("page_background")
    val pageBackground: DayNightColorDto? = null,
    val surface: DayNightColorDto? = null,
    val foreground: DayNightColorDto? = null,
    @SerialName("muted_foreground")
    val mutedForeground: DayNightColorDto? = null,
    val primary: DayNightColorDto? = null,
    val secondary: DayNightColorDto? = null,
    val tertiary: DayNightColorDto? = null,
    @SerialName("on_primary")
    val onPrimary: DayNightColorDto? = null,
    val separator: DayNightColorDto? = null,
    val highlight: DayNightColorDto? = null,
    @SerialName("action_mode_submode_background")
    val actionModeSubmodeBackground: DayNightColorDto? = null,
)
