/*
 * Lists the bundled style names, Material 1 followed by the legacy theme names, and maps a legacy
 * theme name to its theme JSON resource path.
 */
package ua.fenvovan.mp.domain.style

object BundledAppearanceStyles {
    const val MATERIAL_1 = "Material 1"

    val legacyThemeNames = listOf(
        "E-paper2",
        "Golden Compact",
        "Jeans",
        "Red Bus",
        "Turquoise",
    )

    val allStyleNames: List<String> = listOf(MATERIAL_1) + legacyThemeNames

    private val allStyleNamesSet: Set<String> = allStyleNames.toSet()

    fun isBundled(styleName: String): Boolean = styleName in allStyleNamesSet

    /**
     * Material 1 is bundled but not a legacy theme.
     */
    fun isBundledLegacyTheme(styleName: String): Boolean = styleName in legacyThemeNames

    fun bundledLegacyThemeResourcePath(styleName: String): String =
        "files/bundled-themes/$styleName.theme.json"
}
