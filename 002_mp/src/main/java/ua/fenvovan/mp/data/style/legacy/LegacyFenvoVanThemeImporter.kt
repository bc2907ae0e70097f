/*
 * Converts legacy theme JSON into an AppearanceStyle in one of two ways. The suspending path
 * parses with the codec and resolves the interface window, possibly from another theme fetched by
 * a caller-supplied loader. The blocking path uses the codec's decode result and turns invalid
 * input into an exception.
 */
package ua.fenvovan.mp.data.style.legacy

import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.data.style.persistence.AppearanceStyleJsonCodec
import ua.fenvovan.mp.domain.style.AppearanceStyle

class LegacyFenvoVanThemeImporter(
    private val codec: AppearanceStyleJsonCodec = AppearanceStyleJsonCodec(),
) {
    /**
     * The default loader returns null for every name, so a theme that points at another theme
     * keeps its own interface window.
     */
    suspend fun import(
        themeJson: String,
        styleName: String,
        now: String,
        legacyThemeJsonLoader: suspend (String) -> String? = { null },
    ): AppearanceStyle {
        val theme = codec.parseLegacyTheme(themeJson)
        return theme.toImportedAppearanceStyle(
            styleName = styleName,
            now = now,
            legacyThemeJsonLoader = legacyThemeJsonLoader,
            codec = codec,
        )
    }

    /**
     * There is no loader here, so no referenced theme is looked up; an Invalid result throws
     * IllegalStateException with the first diagnostic's message, or the generic text when the
     * diagnostics are empty.
     */
    fun importSync(
        themeJson: String,
        styleName: String,
        now: String,
    ): AppearanceStyle = when (val result = codec.decodeLegacyTheme(themeJson, styleName, now)) {
        is SettingsDecodeResult.Decoded -> result.value
        is SettingsDecodeResult.Invalid -> error(
            result.diagnostics.firstOrNull()?.message ?: "Failed to import legacy theme.",
        )
    }

    companion object {
        const val LEGACY_THEME_EXTENSION = ".theme.json"
    }
}
