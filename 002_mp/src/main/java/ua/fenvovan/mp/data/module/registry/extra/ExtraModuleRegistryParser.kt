/*
 * Turns an extra module registry payload into an ExtraModuleRegistry, and turns a registry back
 * into JSON. parsePayload first reduces the raw bytes to JSON text, taking it directly or from a
 * zip entry, and then hands the text to parseJsonText. parseJsonText decodes the text into DTOs
 * and maps them to the domain model. The whole registry is rejected if its file name or
 * description is bad, but individual modules that are missing required fields are dropped
 * silently.
 */
package ua.fenvovan.mp.data.module.registry.extra

import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryEntry
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryException
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

private const val JSON_BYTE_ORDER_MARK = '\uFEFF'

/**
 * Parses the standalone extra module registry format.
 *
 * The payload is either a JSON document or a zip archive holding a JSON document.
 * Both variants are handled here.
 */
class ExtraModuleRegistryParser(
    private val zipArchiveExtractor: ZipArchiveExtractor,
    private val json: Json = Json {
        /**
         * These tolerant settings let payloads with extra keys, loosely quoted values or invalid
         * values for defaulted properties still decode.
         */
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    },
) {

    fun parsePayload(data: ByteArray): ExtraModuleRegistry = parseJsonText(decodePayloadToJsonText(data))

    fun parseJsonText(text: String): ExtraModuleRegistry {
        val dto = try {
            json.decodeFromString<ExtraModuleRegistryDto>(text.withoutJsonByteOrderMark())
        } catch (error: Exception) {
            throw ExtraModuleRegistryException("Invalid extra module registry JSON: ${error.message}", error)
        }
        return dto.toDomain()
    }

    fun encode(registry: ExtraModuleRegistry): String =
        json.encodeToString(ExtraModuleRegistryDto.fromDomain(registry))

    private fun decodePayloadToJsonText(data: ByteArray): String {
        // Zip data starts with the bytes 'PK', so it fails the '{' test below and falls through to
        // extraction.
        val text = runCatching { data.decodeToString() }.getOrElse { "" }.withoutJsonByteOrderMark()
        if (text.startsWith('{')) return text

        val entries = try {
            zipArchiveExtractor.extract(data)
        } catch (error: Exception) {
            throw ExtraModuleRegistryException(
                "Extra registry is neither JSON nor a readable zip: ${error.message}",
                error,
            )
        }
        // The first qualifying entry in extractor order wins, and the match ignores case on the
        // last path segment, so "docs/Main.JSON" is accepted.
        val entry = entries.firstOrNull { entry ->
            !entry.directory && run {
                val name = entry.path.substringAfterLast('/').lowercase()
                name.endsWith(".json") || name.endsWith(".registry.json")
            }
        } ?: throw ExtraModuleRegistryException("Zip has no JSON extra registry entry")

        return entry.data.decodeToString().withoutJsonByteOrderMark()
    }

    private fun String.withoutJsonByteOrderMark(): String =
        trimStart { it == JSON_BYTE_ORDER_MARK || it.isWhitespace() }

    private fun ExtraModuleRegistryDto.toDomain(): ExtraModuleRegistry {
        // A missing file name becomes "", which then fails the schema check below.
        val registryFileName = fileName?.trim().orEmpty()
        if (!ModuleStorageSchema.isExtraRegistryFileName(registryFileName)) {
            throw ExtraModuleRegistryException(
                "Invalid registry file name inside: '$registryFileName' (expected to end with '.registry.json')",
            )
        }
        if (description.isNullOrBlank()) {
            throw ExtraModuleRegistryException("Empty registry description inside")
        }
        return ExtraModuleRegistry(
            fileName = registryFileName,
            url = url?.trim().orEmpty(),
            description = description.trim(),
            modules = modules.orEmpty().mapNotNull { module -> module.toDomainOrNull() },
        )
    }

    // Returns null instead of throwing, so a single malformed module does not sink the whole
    // registry.
    private fun ExtraModuleRegistryModuleDto.toDomainOrNull(): ExtraModuleRegistryEntry? {
        val download = downloadUrl?.trim().orEmpty()
        if (download.isEmpty()) return null
        return ExtraModuleRegistryEntry(
            fileName = fileName?.trim().orEmpty().takeIf(String::isNotEmpty) ?: return null,
            languageCode = languageCode.orEmpty(),
            description = description.orEmpty(),
            updateDate = updateDate.orEmpty(),
            updateInfo = updateInfo,
            downloadUrl = download,
        )
    }
}
