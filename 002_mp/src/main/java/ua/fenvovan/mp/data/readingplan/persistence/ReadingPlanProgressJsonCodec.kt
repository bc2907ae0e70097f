/*
 * Converts reading plan progress to and from JSON text by way of ReadingPlanProgressDto. Encoding
 * maps the domain object to the DTO and serializes it with the configured Json. Decoding parses
 * the DTO, checks its kind and schema version, maps it to the domain type and then validates the
 * start date. A thrown argument or serialization failure becomes an Invalid result holding one
 * error diagnostic instead of escaping to the caller.
 */
package ua.fenvovan.mp.data.readingplan.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

class ReadingPlanProgressJsonCodec(
    private val json: Json = DEFAULT_READING_PLAN_PROGRESS_JSON,
) {
    fun encodeProgress(progress: ReadingPlanProgress): String {
        return json.encodeToString(ReadingPlanProgressDto.serializer(), progress.toDto())
    }

    /**
     * path is only used to label messages and diagnostics. With a null path, messages end in "at
     * null.".
     */
    fun decodeProgress(text: String, path: String? = null): SettingsDecodeResult<ReadingPlanProgress> {
        return decode(path) {
            val dto: ReadingPlanProgressDto = json.decodeFromString(ReadingPlanProgressDto.serializer(), text)
            validateKindAndVersion(dto.kind, dto.schemaVersion, path)
            val domain = dto.toDomain()
            // A start date that fails IsoCalendarDates.isValid makes require throw
            // IllegalArgumentException, which decode reports as Invalid.
            require(IsoCalendarDates.isValid(domain.startDateIso)) {
                "Invalid reading plan progress start_date '${domain.startDateIso}' at $path."
            }
            domain
        }
    }

    private fun validateKindAndVersion(kind: String, schemaVersion: Int, path: String?) {
        require(kind == "reading_plan_progress") {
            "Unsupported reading plan progress kind '$kind' at $path."
        }
        // Versions 1 and 2 are accepted. For example, schema_version 3 fails with "Unsupported
        // reading plan progress schema version 3 at …".
        val accepted = setOf(2, 1)
        require(schemaVersion in accepted) {
            "Unsupported reading plan progress schema version $schemaVersion at $path."
        }
    }

    /**
     * Wraps the block's value in Decoded. Only IllegalArgumentException and SerializationException
     * are caught, so any other exception still propagates.
     */
    private fun <T> decode(path: String?, block: () -> T): SettingsDecodeResult<T> {
        return try {
            SettingsDecodeResult.Decoded(block())
        } catch (error: IllegalArgumentException) {
            // Uses the exception's message when there is one, otherwise a fixed fallback text.
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid reading plan progress file.",
                        path = path,
                    )
                )
            )
        } catch (error: SerializationException) {
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid reading plan progress JSON.",
                        path = path,
                    )
                )
            )
        }
    }

    companion object {
        /**
         * Used by every codec built without an explicit Json.
         */
        val DEFAULT_READING_PLAN_PROGRESS_JSON = Json {
            // Keys the DTO doesn't declare are skipped instead of failing the decode.
            ignoreUnknownKeys = true
            // Optional fields are written even when they hold their default values.
            encodeDefaults = true
            // Encoded output is indented, multi-line JSON.
            prettyPrint = true
        }
    }
}
