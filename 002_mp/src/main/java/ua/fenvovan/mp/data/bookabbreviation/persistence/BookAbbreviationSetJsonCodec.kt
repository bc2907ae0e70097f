/*
 * Reads and writes book abbreviation sets as JSON, reporting failures as diagnostics rather than
 * throwing. decodeSet parses the text into a tree and picks the classic or the versioned DTO by
 * which keys are present. For the versioned form it also checks kind and schema version, then maps
 * to the domain type using the caller's set name. The decode wrapper surrounds that whole path, so
 * a failed check or a parse error becomes an Invalid result that carries the path.
 */
package ua.fenvovan.mp.data.bookabbreviation.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity

class BookAbbreviationSetJsonCodec(
    private val json: Json = DEFAULT_BOOK_ABBREVIATION_JSON,
) {
    fun encodeSet(set: BookAbbreviationSet): String =
        json.encodeToString(BookAbbreviationSetDto.serializer(), BookAbbreviationSetDto.from(set))

    fun decodeSet(
        text: String,
        setName: String,
        path: String? = null,
    ): SettingsDecodeResult<BookAbbreviationSet> = decode(path) {
        val root = json.parseToJsonElement(text)
        // A top-level array or bare value stops here. The require failure becomes an ERROR
        // diagnostic through decode.
        require(root is JsonObject) { "Book abbreviation set must be a JSON object at $path." }
        // Files without the versioned layout's keys are read as the classic format.
        val set = if (!root.containsKey("kind") && !root.containsKey("abbreviation_by_book_number")) {
            // Every classic field has a default, so a text of "{}" has neither key and decodes to
            // an empty set with the given name.
            json.decodeFromJsonElement(ClassicBookAbbreviationSetDto.serializer(), root).toDomain(setName)
        } else {
            val dto = json.decodeFromJsonElement(BookAbbreviationSetDto.serializer(), root)
            // Only the versioned form is checked. For example, kind "book_abbreviation_set" with
            // schemaVersion 2 yields Invalid.
            validateKindAndVersion(dto.kind, dto.schemaVersion, path)
            dto.toDomain(setName)
        }
        set
    }

    private fun validateKindAndVersion(
        kind: String,
        schemaVersion: Int,
        path: String?,
    ) {
        require(kind == "book_abbreviation_set") {
            "Unsupported book abbreviation set kind '$kind' at $path."
        }
        require(schemaVersion == 1) {
            "Unsupported book abbreviation set schema version $schemaVersion at $path."
        }
    }

    /**
     * Only IllegalArgumentException and SerializationException are caught, and any other exception
     * propagates to the caller. A null exception message falls back to a fixed text.
     */
    private fun <T> decode(
        path: String?,
        block: () -> T,
    ): SettingsDecodeResult<T> =
        try {
            SettingsDecodeResult.Decoded(block())
        } catch (error: IllegalArgumentException) {
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid book abbreviation set file.",
                        path = path,
                    ),
                ),
            )
        } catch (error: SerializationException) {
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid book abbreviation set JSON.",
                        path = path,
                    ),
                ),
            )
        }

    companion object {
        /**
         * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
         * fields even when they hold default values.
         */
        val DEFAULT_BOOK_ABBREVIATION_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
