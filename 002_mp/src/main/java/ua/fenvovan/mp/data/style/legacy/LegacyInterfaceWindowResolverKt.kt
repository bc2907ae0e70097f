/*
 * Builds an AppearanceStyle from a parsed legacy theme after settling which interface-window
 * colors it uses. The resolver may call the loader once for the named source theme and parse the
 * returned JSON with the same codec. The extension then passes the result to toAppearanceStyle as
 * resolvedInterfaceWindow.
 */
package ua.fenvovan.mp.data.style.legacy

import ua.fenvovan.mp.data.style.persistence.AppearanceStyleJsonCodec
import ua.fenvovan.mp.data.style.persistence.LegacyAncillaryWindowsAppearanceDto
import ua.fenvovan.mp.data.style.persistence.LegacyInterfaceAspectColorsDto
import ua.fenvovan.mp.data.style.persistence.LegacyFenvoVanThemeDto
import ua.fenvovan.mp.data.style.persistence.toAppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyle

// Uses the interface window of the referenced theme when configured to do so,
// falling back to this theme's own interface window.
suspend fun resolveLegacyInterfaceWindow(
    ancillary: LegacyAncillaryWindowsAppearanceDto?,
    legacyThemeJsonLoader: suspend (String) -> String?,
    codec: AppearanceStyleJsonCodec,
): LegacyInterfaceAspectColorsDto? {
    // With no ancillary settings, the result is null and the loader is never called.
    val ancillaryWindows = ancillary ?: return null
    // A null flag counts as false, so only an explicit true triggers the lookup.
    if (ancillaryWindows.takingInterfaceColorsFromAnotherTheme == true) {
        val sourceThemeName = ancillaryWindows.themeNameToTakeInterfaceColorsFrom
        if (sourceThemeName != null) {
            val sourceThemeJson = legacyThemeJsonLoader(sourceThemeName)
            if (sourceThemeJson != null) {
                // Only one level is followed: the source theme's own reference settings are not
                // checked.
                val sourceTheme = codec.parseLegacyTheme(sourceThemeJson)
                val sourceInterfaceWindow = sourceTheme.ancillaryWindowsAppearance?.interfaceWindow
                if (sourceInterfaceWindow != null) {
                    return sourceInterfaceWindow
                }
            }
        }
    }

    // Reached when the flag is off, the name is missing, the loader returns null, or the source
    // has no interface window; this value may itself be null.
    return ancillaryWindows.interfaceWindow
}

/**
 * The interface window is resolved before toAppearanceStyle runs, so any loader call finishes
 * before the style is built.
 */
suspend fun LegacyFenvoVanThemeDto.toImportedAppearanceStyle(
    styleName: String,
    now: String,
    legacyThemeJsonLoader: suspend (String) -> String?,
    codec: AppearanceStyleJsonCodec,
): AppearanceStyle = toAppearanceStyle(
    styleName = styleName,
    now = now,
    resolvedInterfaceWindow = resolveLegacyInterfaceWindow(
        ancillary = ancillaryWindowsAppearance,
        legacyThemeJsonLoader = legacyThemeJsonLoader,
        codec = codec,
    ),
)
