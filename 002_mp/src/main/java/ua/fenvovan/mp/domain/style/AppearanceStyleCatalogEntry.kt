/*
 * Derives which catalog actions a style allows from three flags: whether it is bundled, whether it
 * has a style file, and whether it has a user legacy theme file.
 */
package ua.fenvovan.mp.domain.style

data class AppearanceStyleCatalogEntry(
    val name: String,
    val isBundled: Boolean,
    val hasStyleFile: Boolean,
    val hasUserLegacyThemeFile: Boolean
) {
    /**
     * Bundled styles other than "Material 1" count as legacy sources, so they need an import until
     * a style file exists.
     */
    val hasLegacyThemeSource: Boolean
        get() = hasUserLegacyThemeFile || (isBundled && name != "Material 1")
    val canResetToDefault: Boolean
        get() = isBundled || hasUserLegacyThemeFile
    val canDelete: Boolean
        get() = !isBundled && hasStyleFile
    val needsLegacyImport: Boolean
        get() = hasLegacyThemeSource && !hasStyleFile
    val canGenerateAppearance: Boolean
        get() = !hasLegacyThemeSource
    val canRename: Boolean
        get() = canDelete
}
