/*
 * Collects the style names chosen in profile and device-workspace settings, the lexicon set names
 * chosen for TTS, and which style and theme files refer to each font or to other styles. usage()
 * lists profiles twice, once for appearance styles and once for TTS sets, loading each profile and
 * skipping any that do not load as Loaded. Style references come from the raw JSON text of files
 * under user/styles and user/themes, matched with the companion regexes rather than parsed.
 * Mutable sets and maps are built up per call and returned as read-only copies.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFileUsage
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFileUsageProvider
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

class FileSystemBundleExtraFileUsageProvider(
    private val fileSystem: FileSystem,
    private val profileRepository: ProfileRepository,
    private val deviceWorkspaceRepository: DeviceWorkspaceRepository,
) : BundleExtraFileUsageProvider {
    override suspend fun usage(): BundleExtraFileUsage {
        val usedStyles = usedAppearanceStyleNames()
        val fontsToStyles = mutableMapOf<String, MutableSet<String>>()
        val stylesToOtherStyles = mutableMapOf<String, MutableSet<String>>()
        listStyleFiles().forEach { path ->
            val styleName = BundleExtraFiles.displayNameFromFileName(path)
            // A file that cannot be read or decoded is skipped entirely, so it adds no font or
            // style links.
            val json = runCatching { fileSystem.read(path).decodeToString() }.getOrNull() ?: return@forEach
            FONT_REFERENCE_REGEX.findAll(json).forEach { match ->
                val fontName = match.groupValues[1].trim()
                if (fontName.isNotEmpty()) {
                    // Keys are referenced names and values are the referring styles; if styles
                    // Dark and Light both contain "fontName": "Serif", the map holds Serif ->
                    // {Dark, Light}, and repeats collapse in the set.
                    fontsToStyles.getOrPut(fontName) { mutableSetOf() } += styleName
                }
            }
            STYLE_REFERENCE_REGEX.findAll(json).forEach { match ->
                val referencedStyleName = match.groupValues[1].trim()
                // A style naming itself is not recorded as a dependency on itself.
                if (referencedStyleName.isNotEmpty() && referencedStyleName != styleName) {
                    stylesToOtherStyles.getOrPut(referencedStyleName) { mutableSetOf() } += styleName
                }
            }
        }
        // mapValues with toSet hands back read-only sets instead of the mutable builders.
        return BundleExtraFileUsage(
            usedStyles,
            fontsToStyles.mapValues { it.value.toSet() },
            stylesToOtherStyles.mapValues { it.value.toSet() },
            usedTtsSetIds(),
        )
    }

    private suspend fun usedTtsSetIds(): Set<String> {
        val used = mutableSetOf<String>()
        // Only a Loaded result with a non-blank lexiconSetName adds an entry.
        profileRepository.listProfiles().forEach { entry ->
            (profileRepository.loadProfile(entry.path) as? SettingsLoadResult.Loaded)
                ?.value
                ?.prefs
                ?.tts
                ?.lexiconSetName
                ?.takeIf { it.isNotBlank() }
                ?.let(used::add)
        }
        return used
    }

    private suspend fun usedAppearanceStyleNames(): Set<String> {
        val used = mutableSetOf<String>()
        profileRepository.listProfiles().forEach { entry ->
            (profileRepository.loadProfile(entry.path) as? SettingsLoadResult.Loaded)
                ?.value
                ?.prefs
                ?.appearance
                ?.let { appearance ->
                    appearance.activeStyleName.takeIf { it.isNotBlank() }?.let(used::add)
                    // Per-language and per-module style choices count as used alongside the active
                    // style, with blank values ignored.
                    appearance.stylesForLanguages.values.forEach { styleName ->
                        if (styleName.isNotBlank()) used += styleName
                    }
                    appearance.stylesForModules.values.forEach { styleName ->
                        if (styleName.isNotBlank()) used += styleName
                    }
                }
            // The device workspace path is derived from the profile path, and a failed load yields
            // null, which orEmpty turns into an empty window list.
            val deviceState = (deviceWorkspaceRepository.loadDeviceWorkspace(
                ProfilePaths.deviceProfilePathForProfile(entry.path),
            ) as? SettingsLoadResult.Loaded)?.value
            deviceState
                ?.workspaceLayout
                ?.windows
                .orEmpty()
                .forEach { window ->
                    window.appearanceStyleName
                        ?.takeIf { it.isNotBlank() }
                        ?.let(used::add)
                }
        }
        return used
    }

    /**
     * File names are lowercased before the suffix check, so Dark.Style.JSON also matches, and any
     * other file is ignored.
     */
    private suspend fun listStyleFiles(): List<String> =
        listOf("user/styles", "user/themes")
            .flatMap { directory -> fileSystem.listFiles(directory).map { it.path } }
            .filter { path ->
                val name = path.substringAfterLast('/').lowercase()
                name.endsWith(".style.json") || name.endsWith(".theme.json")
            }

    private companion object {
        // JSON keys whose string value names a font or another style
        val FONT_REFERENCE_REGEX =
            Regex(""""(?:font_name|fontName|contentFontName|interfaceFontName|listFontName)"\s*:\s*"([^"]+)"""")
        /**
         * Group 1 captures the quoted value after any of these keys, with whitespace allowed
         * around the colon, wherever the key appears in the text.
         */
        val STYLE_REFERENCE_REGEX =
            Regex(
                """"(?:colors_from_style|typography_from_style|themeNameToTakeBibleWindowColorsFrom|themeNameToTakeBibleWindowFontsAndSpacingFrom|themeNameToTakeInterfaceColorsFrom|themeNameToTakeInterfaceFontsAndSizesFrom)"\s*:\s*"([^"]+)"""",
            )
    }
}
