/*
 * Converts AppearanceStyle values to and from the version 1 JSON document, and maps legacy theme
 * bundles onto the same domain type. Encoding goes from domain to DTO to text through the injected
 * Json. Decoding runs the reverse path inside decode, which turns an exception thrown by parsing,
 * by the kind and version check or by mapping into an Invalid result holding one ERROR diagnostic
 * tagged with the given path. parseLegacyTheme is the one entry point without that wrapping, so
 * its parse errors reach the caller.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity
import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * Encodes and decodes the v1 appearance style JSON document.
 *
 * The decoder maps invalid input to [SettingsDecodeResult.Invalid] rather than throwing.
 */
class AppearanceStyleJsonCodec(
    private val json: Json = DEFAULT_APPEARANCE_STYLE_JSON,
) {
    fun encodeStyle(style: AppearanceStyle): String {
        return json.encodeToString(AppearanceStyleDto.serializer(), style.toDto())
    }

    fun decodeStyle(
        text: String,
        path: String? = null,
    ): SettingsDecodeResult<AppearanceStyle> = decode(path) {
        val dto = json.decodeFromString(AppearanceStyleDto.serializer(), text)
        styleFromDto(dto, path)
    }

    fun decodeDto(
        dto: AppearanceStyleDto,
        path: String? = null,
    ): SettingsDecodeResult<AppearanceStyle> = decode(path) {
        // Skips JSON parsing but still runs the kind and version check, so an already-parsed DTO
        // of another schema gives Invalid rather than a style.
        styleFromDto(dto, path)
    }

    /**
     * Deserialize a legacy FenvoVan theme JSON bundle and map it to [AppearanceStyle].
     */
    fun decodeLegacyTheme(
        text: String,
        styleName: String,
        now: String,
    ): SettingsDecodeResult<AppearanceStyle> = decode(styleName) {
        // Uses LEGACY_THEME_JSON rather than the injected json, so a custom Json passed to the
        // constructor has no effect here; styleName also serves as the diagnostic path.
        val legacy = LEGACY_THEME_JSON.decodeFromString(
            LegacyFenvoVanThemeDto.serializer(),
            text,
        )
        legacy.toAppearanceStyle(styleName, now)
    }

    /**
     * Parses a legacy theme bundle into its raw DTO without mapping it.
     */
    fun parseLegacyTheme(text: String): LegacyFenvoVanThemeDto {
        return LEGACY_THEME_JSON.decodeFromString(LegacyFenvoVanThemeDto.serializer(), text)
    }

    private fun styleFromDto(dto: AppearanceStyleDto, path: String?): AppearanceStyle {
        validateKindAndVersion(dto.kind, dto.schemaVersion, path)
        return dto.toDomain()
    }

    /**
     * Example: kind fenvovan.appearance_style with schemaVersion 2 passes the first require and
     * fails the second, which gives the message "Unsupported appearance style schema version 2 at
     * null" when no path was given.
     */
    private fun validateKindAndVersion(kind: String, schemaVersion: Int, path: String?) {
        require(kind == "fenvovan.appearance_style") {
            "Unsupported appearance style kind '$kind' at $path."
        }
        require(schemaVersion == 1) {
            "Unsupported appearance style schema version $schemaVersion at $path."
        }
    }

    private fun <T> decode(
        path: String?,
        block: () -> T,
    ): SettingsDecodeResult<T> = try {
        SettingsDecodeResult.Decoded(block())
    } catch (error: IllegalArgumentException) {
        SettingsDecodeResult.Invalid(
            listOf(
                SettingsDiagnostic(
                    SettingsDiagnosticSeverity.ERROR,
                    error.message ?: "Invalid appearance style file.",
                    path,
                ),
            ),
        )
    } catch (error: SerializationException) {
        SettingsDecodeResult.Invalid(
            listOf(
                SettingsDiagnostic(
                    SettingsDiagnosticSeverity.ERROR,
                    error.message ?: "Invalid appearance style JSON.",
                    path,
                ),
            ),
        )
    }

    companion object {
        /**
         * Pretty-printed output with defaults encoded writes every field out, and unknown keys are
         * ignored on read, so extra fields in a file do not fail decoding.
         */
        val DEFAULT_APPEARANCE_STYLE_JSON: Json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }

        val LEGACY_THEME_JSON: Json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }
}
