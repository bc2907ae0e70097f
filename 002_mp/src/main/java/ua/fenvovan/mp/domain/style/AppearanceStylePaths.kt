/*
 * Builds relative style and theme file paths from a name, inserting the name as given, and
 * recovers names from file names. Legacy .theme.json files may sit under either directory.
 */
package ua.fenvovan.mp.domain.style

object AppearanceStylePaths {
    const val STYLES_DIRECTORY = "user/styles"
    const val CLASSIC_THEMES_DIRECTORY = "user/themes"
    const val STYLE_FILE_SUFFIX = ".style.json"
    const val LEGACY_THEME_FILE_SUFFIX = ".theme.json"
    const val STYLE_ASSETS_DIRECTORY = "user/style-assets"
    const val DEFAULT_STYLE_PATH = "$STYLES_DIRECTORY/Material 1$STYLE_FILE_SUFFIX"

    fun stylePath(styleName: String): String = "$STYLES_DIRECTORY/$styleName$STYLE_FILE_SUFFIX"

    fun legacyThemePath(themeName: String): String = "$STYLES_DIRECTORY/$themeName$LEGACY_THEME_FILE_SUFFIX"

    fun classicThemePath(themeName: String): String = "$CLASSIC_THEMES_DIRECTORY/$themeName$LEGACY_THEME_FILE_SUFFIX"

    fun styleNameFromStyleFileName(
        fileName: String,
        blankFallback: String = "imported",
    ): String =
        fileName.substringAfterLast('/')
            .removeSuffix(STYLE_FILE_SUFFIX)
            .ifBlank { blankFallback }

    /**
     * "user/themes/Dark.theme" and "Dark.theme.json" both yield "Dark". A result that is empty or
     * blank, as from ".theme.json", becomes blankFallback.
     */
    fun styleNameFromLegacyThemeFileName(
        fileName: String,
        blankFallback: String = "imported",
    ): String =
        fileName.substringAfterLast('/')
            .removeSuffix(LEGACY_THEME_FILE_SUFFIX)
            .removeSuffix(".theme")
            .ifBlank { blankFallback }
}
