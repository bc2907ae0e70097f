/*
 * Holds the legacy stored form of ancillary-window appearance settings for kotlinx.serialization:
 * content and interface fonts, window, panel and balloon colours, five text highlight colours,
 * elevations and control sizes, flags and names for taking interface colours or fonts from another
 * theme, and colours for each book-selection group. Every property is nullable and defaults to
 * null, so input that omits any key still decodes, and a missing value stays null. No code here
 * validates values or checks that the paired flag and theme-name fields agree.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property names as the keys, so renaming a property stops
 * previously stored data under the old key from reaching it.
 */
@Serializable
data class LegacyAncillaryWindowsAppearanceDto(
    val contentFontName: String? = null,
    val contentFontSize: Float? = null,
    val contentWindow: LegacyInterfaceAspectColorsDto? = null,
    val contentBalloon: LegacyInterfaceAspectColorsDto? = null,
    val textColor: LegacyDayNightColorDto? = null,
    val interfaceWindow: LegacyInterfaceAspectColorsDto? = null,
    val interfacePanel: LegacyInterfaceAspectColorsDto? = null,
    val mainWindowControls: LegacyInterfaceAspectColorsDto? = null,
    val foundTextHighlightingColor: String? = null,
    val textHighlightColor1: LegacyDayNightColorDto? = null,
    val textHighlightColor2: LegacyDayNightColorDto? = null,
    val textHighlightColor3: LegacyDayNightColorDto? = null,
    val textHighlightColor4: LegacyDayNightColorDto? = null,
    val textHighlightColor5: LegacyDayNightColorDto? = null,
    val takingInterfaceColorsFromAnotherTheme: Boolean? = null,
    val themeNameToTakeInterfaceColorsFrom: String? = null,
    val takingInterfaceFontsAndSizesFromAnotherTheme: Boolean? = null,
    val themeNameToTakeInterfaceFontsAndSizesFrom: String? = null,
    val headerAreaElevation: Float? = null,
    val panelElevation: Float? = null,
    val mainWindowControlsHeight: Float? = null,
    val mainWindowControlButtonWidth: Float? = null,
    val isBookSelectionColorHighlighted: Boolean? = null,
    val bookSelectionColoring: String? = null,
    val bookSelectionPentateuch: LegacyColoredPartDto? = null,
    val bookSelectionHistoricalBooks: LegacyColoredPartDto? = null,
    val bookSelectionPoeticBooks: LegacyColoredPartDto? = null,
    val bookSelectionMajorProphets: LegacyColoredPartDto? = null,
    val bookSelectionMinorProphets: LegacyColoredPartDto? = null,
    val bookSelectionGospels: LegacyColoredPartDto? = null,
    val bookSelectionActs: LegacyColoredPartDto? = null,
    val bookSelectionEpistlesByPaul: LegacyColoredPartDto? = null,
    val bookSelectionGeneralEpistles: LegacyColoredPartDto? = null,
    val bookSelectionRevelation: LegacyColoredPartDto? = null,
    val bookSelectionNonCanonical: LegacyColoredPartDto? = null,
)
