/*
 * Gathers the directory listings needed to work out installed module sizes into a snapshot, which
 * answers per-module size lookups. The main file system supplies the "modules" and "user"
 * listings, and the cache file system supplies "module-indexes" and "versification-cache". Bundle
 * marker files found under "modules" are read and parsed into extra-file listings, keyed by
 * lowercased abbreviation.
 */
package ua.fenvovan.mp.data.module.download

import java.util.Locale

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles

class ModuleInstalledFileSizeCalculator(
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
) {
    /**
     * Each call builds a fresh snapshot, re-listing all four directories and re-reading every
     * marker, so sizing several modules is cheaper through one snapshot().
     */
    suspend fun sizeBytes(
        kind: ModuleKind,
        abbreviation: String,
    ): Long? = snapshot().sizeBytes(kind, abbreviation)

    suspend fun snapshot(): ModuleInstalledFileSizeSnapshot {
        val moduleFiles = fileSystem.listFiles("modules")
        // Unreadable bundle markers count as bundles without extra files.
        val bundleListingsByAbbreviation =
            moduleFiles
                .mapNotNull { file ->
                    val abbreviation = file.path.bundleAbbreviationFromMarkerPath() ?: return@mapNotNull null
                    val listing =
                        runCatching {
                            BundleExtraFiles.parseBundleMarkerListing(
                                fileSystem
                                    .read(file.path)
                                    .decodeToString(),
                            )
                        }.getOrDefault(emptyList())
                    // Locale.ROOT keeps keys identical whatever the device locale is.
                    abbreviation.lowercase(Locale.ROOT) to listing
                }.associate { it }
        val userFiles = fileSystem.listFiles("user")
        val moduleIndexes = cacheFileSystem.listFiles("module-indexes")
        val versificationCache = cacheFileSystem.listFiles("versification-cache")
        return ModuleInstalledFileSizeSnapshot(
            moduleFiles,
            userFiles,
            moduleIndexes,
            versificationCache,
            bundleListingsByAbbreviation,
        )
    }
}
