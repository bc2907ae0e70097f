/*
 * Converts memorize collections to and from JSON text through MemorizeCollectionDto. Decoding
 * parses the text, checks the kind and schema version, then maps the DTO to the domain type.
 * Errors from any of these steps come back as an Invalid result with a single ERROR diagnostic
 * tagged with the path.
 */
package ua.fenvovan.mp.data.memorize.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity

class MemorizeCollectionJsonCodec(
    private val json: Json = DEFAULT_MEMORIZE_COLLECTION_JSON,
) {
    fun encodeCollection(collection: MemorizeCollection): String = json.encodeToString(
        MemorizeCollectionDto.serializer(),
        collection.toDto(),
    )

    /**
     * The DTO has no id field, so the id comes from the caller, not from the file.
     */
    fun decodeCollection(
        text: String,
        collectionId: String,
        path: String? = null,
    ): SettingsDecodeResult<MemorizeCollection> = decode(path) {
        val dto = json.decodeFromString(MemorizeCollectionDto.serializer(), text)
        // This check runs only after a full parse, so malformed JSON reports a serialization error
        // instead.
        validateKindAndVersion(dto.kind, dto.schemaVersion, path)
        dto.toDomain(collectionId)
    }

    private fun validateKindAndVersion(kind: String, schemaVersion: Int, path: String?) {
        // When path is null, kind "x" yields "Unsupported memorize collection kind 'x' at null."
        require(kind == "memorize_collection") {
            "Unsupported memorize collection kind '$kind' at $path."
        }
        require(schemaVersion == 1) {
            "Unsupported memorize collection schema version $schemaVersion at $path."
        }
    }

    /**
     * Only these two exception types become Invalid, and anything else propagates.
     */
    private fun <T> decode(
        path: String?,
        block: () -> T,
    ): SettingsDecodeResult<T> = try {
        SettingsDecodeResult.Decoded(block())
    } catch (error: IllegalArgumentException) {
        SettingsDecodeResult.Invalid(
            listOf(
                SettingsDiagnostic(
                    severity = SettingsDiagnosticSeverity.ERROR,
                    message = error.message ?: "Invalid memorize collection file.",
                    path = path,
                ),
            ),
        )
    } catch (error: SerializationException) {
        SettingsDecodeResult.Invalid(
            listOf(
                SettingsDiagnostic(
                    severity = SettingsDiagnosticSeverity.ERROR,
                    message = error.message ?: "Invalid memorize collection JSON.",
                    path = path,
                ),
            ),
        )
    }

    companion object {
        val DEFAULT_MEMORIZE_COLLECTION_JSON: Json = Json {
            // Extra fields in stored files are skipped.
            ignoreUnknownKeys = true
            // Defaults such as name "Main" and empty lists are written out explicitly.
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
