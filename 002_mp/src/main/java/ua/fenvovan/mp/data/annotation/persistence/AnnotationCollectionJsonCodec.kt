package ua.fenvovan.mp.data.annotation.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity

/**
 * Codec for annotation collection JSON files.
 *
 * Decoding failures are reported as [SettingsDecodeResult.Invalid] instead of being thrown.
 */
class AnnotationCollectionJsonCodec(
    private val json: Json = DEFAULT_ANNOTATION_COLLECTION_JSON,
) {
    /**
     * Encoding does no validation; with the default Json, default values such as empty lists are
     * written out and the output is indented.
     */
    fun encodeCollection(collection: AnnotationCollection): String =
        json.encodeToString(AnnotationCollectionDto.serializer(), collection.toDto())

    fun decodeCollection(
        text: String,
        collectionId: String,
        path: String? = null,
    ): SettingsDecodeResult<AnnotationCollection> = decode(path) {
        val dto = json.decodeFromString(AnnotationCollectionDto.serializer(), text)
        // Runs after parsing, so a file with the wrong kind or version is rejected before mapping;
        // require throws IllegalArgumentException, which decode catches.
        validateKindAndVersion(dto.kind, dto.schemaVersion, path)
        // The id comes from the caller, not from the file text.
        dto.toDomain(collectionId)
    }

    private fun validateKindAndVersion(kind: String, schemaVersion: Int, path: String?) {
        require(kind == "annotation_collection") {
            "Unsupported annotation collection kind '$kind' at $path."
        }
        require(schemaVersion == 1) {
            "Unsupported annotation collection schema version $schemaVersion at $path."
        }
    }

    private fun <T> decode(
        path: String?,
        block: () -> T,
    ): SettingsDecodeResult<T> {
        // Only the two caught exception types become Invalid; any other exception from block
        // reaches the caller.
        return try {
            SettingsDecodeResult.Decoded(block())
        } catch (error: IllegalArgumentException) {
            // Falls back to a fixed message when the exception has none; path stays null when the
            // caller passed none.
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid annotation collection file.",
                        path = path,
                    ),
                ),
            )
        } catch (error: SerializationException) {
            SettingsDecodeResult.Invalid(
                listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid annotation collection JSON.",
                        path = path,
                    ),
                ),
            )
        }
    }

    companion object {
        val DEFAULT_ANNOTATION_COLLECTION_JSON = Json {
            // Lets files carry extra keys without failing decode, while missing lists still decode
            // through the DTO defaults.
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
