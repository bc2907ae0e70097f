/*
 * Computes an installed module's size in bytes from file metadata lists scanned beforehand.
 * sizeBytes asks relatedFilePaths which scanned paths belong to the module, then sums the sizes of
 * those paths. App-side paths are summed from module and user files, and cache-side paths from
 * cache index and versification cache files. Bundles are matched against the paths
 * BundleExtraFiles derives from their stored listing. Other kinds are matched by
 * ModuleRelatedFileType rules plus the versification cache path.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileMetadata
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema

/**
 * Pre-scanned file metadata from which installed module sizes are computed.
 */
data class ModuleInstalledFileSizeSnapshot(
    val moduleFiles: List<FileMetadata>,
    private val userFiles: List<FileMetadata> = emptyList(),
    private val cacheIndexFiles: List<FileMetadata>,
    private val versificationCacheFiles: List<FileMetadata> = emptyList(),
    /** Bundle listing paths, keyed by lowercase bundle abbreviation. */
    private val bundleListingsByAbbreviation: Map<String, List<String>> = emptyMap(),
) {
    fun sizeBytes(kind: ModuleKind, abbreviation: String): Long? {
        val paths = relatedFilePaths(kind, abbreviation)
        val total =
            sumSizeBytes(paths.appPaths, moduleFiles + userFiles) +
                sumSizeBytes(paths.cachePaths, cacheIndexFiles + versificationCacheFiles)
        // A total of 0, because nothing matched or every matched file is empty, becomes null
        // rather than zero.
        return total.takeIf { it > 0L }
    }

    fun relatedFilePaths(kind: ModuleKind, abbreviation: String): ModuleRelatedFilePaths {
        if (kind == ModuleKind.BUNDLE) {
            // The map keys are lowercase, so the abbreviation is lowercased for the lookup; an
            // unknown bundle gets an empty listing instead of failing.
            val listing = bundleListingsByAbbreviation[abbreviation.lowercase()].orEmpty()
            val paths =
                BundleExtraFiles.allBundleInstalledPaths(abbreviation, listing)
                    .map { it.normalizedPath() }
                    .toSet()
            // Both sides are compared in normalized form, but the raw scanned paths are returned
            // so that sumSizeBytes can match them exactly. Bundles report no cache paths.
            return ModuleRelatedFilePaths(
                appPaths = (moduleFiles + userFiles)
                    .filter { it.path.normalizedPath() in paths }
                    .map { it.path },
                cachePaths = emptyList(),
            )
        }
        val rules = ModuleRelatedFileType.rulesFor(kind, abbreviation)
        // Only moduleFiles are checked here, so userFiles add to the size only for bundles.
        val app = relatedModuleFilePaths(moduleFiles, rules)
        val cache =
            relatedGeneratedFilePaths(cacheIndexFiles, rules) +
                relatedVersificationCachePaths(versificationCacheFiles, abbreviation)
        return ModuleRelatedFilePaths(appPaths = app, cachePaths = cache)
    }

    private fun sumSizeBytes(paths: List<String>, files: List<FileMetadata>): Long {
        // Matching is on the exact raw path string, which is why relatedFilePaths returns
        // unnormalized paths.
        val pathSet = paths.toSet()
        return files
            .filter { it.path in pathSet }
            .sumOf { it.sizeBytes }
    }

    private fun relatedModuleFilePaths(
        files: List<FileMetadata>,
        rules: List<ModuleRelatedFileType>,
    ): List<String> =
        files
            .filter { file -> rules.any { it.matchesModuleFile(file.path) } }
            .map { it.path }

    private fun relatedGeneratedFilePaths(
        files: List<FileMetadata>,
        rules: List<ModuleRelatedFileType>,
    ): List<String> =
        files
            .filter { file -> rules.any { it.matchesGeneratedFile(file.path) } }
            .map { it.path }

    private fun relatedVersificationCachePaths(
        files: List<FileMetadata>,
        abbreviation: String,
    ): List<String> {
        // Keeps only files whose normalized path equals the normalized schema path for this
        // abbreviation.
        val target = ModuleCacheSchema.versificationCachePath(abbreviation)
        return files
            .filter { it.path.normalizedPath() == target.normalizedPath() }
            .map { it.path }
    }
}
