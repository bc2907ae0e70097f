/*
 * Turns speech substitutions into pretty-printed JSON and back through the DTO mappers, and
 * rejects decoded files whose kind tag or schema version is unexpected. Instead of throwing on bad
 * input, decode returns an Invalid result holding one error diagnostic tagged with the optional
 * path.
 */
package ua.fenvovan.mp.data.memorize.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity

class MemorizeSpeechSubstitutionsJsonCodec(
    private val json: Json = DEFAULT_JSON,
) {
    /**
     * Encoding goes through toDto, so the written JSON has the DTO's shape rather than the domain
     * class's.
     */
    fun encode(substitutions: MemorizeSpeechSubstitutions): String =
        json.encodeToString(MemorizeSpeechSubstitutionsDto.serializer(), substitutions.toDto())

    fun decode(
        text: String,
        path: String? = null,
    ): SettingsDecodeResult<MemorizeSpeechSubstitutions> =
        try {
            val dto = json.decodeFromString(MemorizeSpeechSubstitutionsDto.serializer(), text)
            // A file whose fields parse but whose kind tag differs is still rejected; a null path
            // shows as "null" in this message.
            require(dto.kind == "memorize_speech_substitutions") {
                "Unsupported speech substitutions kind '${dto.kind}' at $path."
            }
            // Only schema version 1 is accepted, so any other version, older or newer, becomes
            // Invalid.
            require(dto.schemaVersion == 1) {
                "Unsupported speech substitutions schema version ${dto.schemaVersion} at $path."
            }
            SettingsDecodeResult.Decoded(dto.toDomain())
        } catch (error: IllegalArgumentException) {
            // The failure's message goes into the diagnostic, with a fixed fallback when the
            // message is null.
            SettingsDecodeResult.Invalid(
                diagnostics = listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid speech substitutions file.",
                        path = path,
                    ),
                ),
            )
        } catch (error: SerializationException) {
            SettingsDecodeResult.Invalid(
                diagnostics = listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid speech substitutions JSON.",
                        path = path,
                    ),
                ),
            )
        }

    companion object {
        /**
         * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
         * properties even when they hold their default values.
         */
        val DEFAULT_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
