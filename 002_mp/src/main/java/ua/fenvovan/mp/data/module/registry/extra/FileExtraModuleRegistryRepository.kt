/*
 * Keeps extra module registries as files under user/extras, parsing each with the parser on read
 * and writing its encoded text on save. Listing reads the directory, keeps names that pass the
 * storage schema check, sorts them case-insensitively and parses each file, dropping any that
 * fail. Refresh sends each registry that has a URL through fetchRegistry and then saveRegistry,
 * keeping the stored copy when either fails. Saves and deletes run inside the sync apply gate's
 * hold for the target path, and that gate defaults to NoOpSyncApplyGate.
 */
package ua.fenvovan.mp.data.module.registry.extra

import java.util.Locale
import ua.fenvovan.mp.common.net.HttpUrlEncoder
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.UrlDownloader
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryException
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryRepository
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class FileExtraModuleRegistryRepository(
    private val fileSystem: FileSystem,
    private val urlDownloader: UrlDownloader,
    private val zipArchiveExtractor: ZipArchiveExtractor,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val logger: Logger? = null,
    private val parser: ExtraModuleRegistryParser = ExtraModuleRegistryParser(zipArchiveExtractor)
) : ExtraModuleRegistryRepository {

    /**
     * The directory is read again on every call, so the result reflects the files as they are now.
     */
    override suspend fun listRegistries(): List<ExtraModuleRegistry> {
        return fileSystem.listFiles("user/extras")
            .map { it.path.substringAfterLast('/') }
            .filter(ModuleStorageSchema::isExtraRegistryFileName)
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .mapNotNull { loadFromDisk(it) }
    }

    override suspend fun listDownloadableModules(): List<DownloadableModule> {
        return listRegistries().flatMap { registry -> registry.toDownloadableModules() }
    }

    override suspend fun refreshAllRegistries(): List<ExtraModuleRegistry> {
        val current = listRegistries()
        return current.map { registry ->
            val url = registry.url.trim()
            // A registry with a blank URL has nothing to refresh from and is returned as stored,
            // with no download.
            if (url.isEmpty()) {
                return@map registry
            }

            try {
                val refreshed = fetchRegistry(url)
                // The stored file name wins, so refreshed content overwrites the existing file;
                // the downloaded name is used only when the stored one is blank.
                saveRegistry(
                    refreshed.copy(
                        fileName = registry.fileName.ifBlank { refreshed.fileName }
                    )
                )
            } catch (error: Exception) {
                // Download, parse and save errors are all caught here, so the result keeps the
                // same number of entries as the disk listing.
                logger?.log("Failed to refresh extra registry '${registry.fileName}': ${error.message}")
                registry
            }
        }
    }

    override suspend fun fetchRegistry(url: String): ExtraModuleRegistry {
        val trimmed = url.trim()
        requireHttpUrl(trimmed)

        val bytes = try {
            // Illegal characters are encoded just before the download, while the plain trimmed URL
            // is the one kept on the result.
            urlDownloader.download(HttpUrlEncoder.encodeIllegalCharacters(trimmed))
        } catch (error: Exception) {
            throw ExtraModuleRegistryException(
                "Failed to download extra registry: ${error.message}",
                error
            )
        }

        val parsed = parser.parsePayload(bytes)
        // Payloads without their own URL keep the one they were fetched from.
        return parsed.copy(url = parsed.url.ifBlank { trimmed })
    }

    override suspend fun saveRegistry(registry: ExtraModuleRegistry): ExtraModuleRegistry {
        val fileName = registry.fileName.trim()
        if (!ModuleStorageSchema.isExtraRegistryFileName(fileName)) {
            throw ExtraModuleRegistryException("Invalid registry file name: '$fileName'")
        }
        if (registry.description.isBlank()) {
            throw ExtraModuleRegistryException("Empty registry description")
        }

        // The trimmed name is used for the path, the encoded content and the returned value, so
        // all three match.
        val path = ModuleStorageSchema.extraRegistryPath(fileName)
        val encoded = parser.encode(registry.copy(fileName = fileName))
        // The callback's return value becomes this method's result once the atomic write has
        // finished.
        return syncApplyGate.withSyncApplyHold(path, "extra_registries.write") {
            fileSystem.writeAtomically(path, encoded.encodeToByteArray())
            registry.copy(fileName = fileName)
        }
    }

    override suspend fun deleteRegistry(fileName: String) {
        val path = ModuleStorageSchema.extraRegistryPath(fileName.trim())
        // Deleting a file that does not exist returns quietly; the name is not checked against the
        // storage schema here.
        if (!fileSystem.exists(path)) {
            return
        }
        syncApplyGate.withSyncApplyHold(path, "extra_registries.write") {
            fileSystem.delete(path)
        }
    }

    override suspend fun isUrlAlreadyAdded(url: String, exceptFileName: String?): Boolean {
        val needle = url.trim()
        if (needle.isEmpty()) {
            return false
        }

        return listRegistries().any { registry ->
            if (exceptFileName != null && registry.fileName.equals(exceptFileName, ignoreCase = true)) {
                return@any false
            }
            // Only the needle is trimmed; the stored URL is compared as loaded, ignoring case.
            registry.url.equals(needle, ignoreCase = true)
        }
    }

    private suspend fun loadFromDisk(fileName: String): ExtraModuleRegistry? {
        val path = ModuleStorageSchema.extraRegistryPath(fileName)
        return try {
            // The name from the directory listing replaces whatever file name the parsed content
            // carries.
            parser.parseJsonText(fileSystem.read(path).decodeToString())
                .copy(fileName = fileName)
        } catch (error: Exception) {
            logger?.log("Failed to load extra registry '$fileName': ${error.message}")
            null
        }
    }

    private fun requireHttpUrl(url: String) {
        val lower = url.lowercase(Locale.ROOT)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            throw ExtraModuleRegistryException("URL must start with http:// or https://")
        }
        if (!url.contains('.')) {
            throw ExtraModuleRegistryException("URL looks invalid")
        }
    }
}
