/*
 * Finds the files that belong to installed modules and decides whether a staged module can be
 * installed directly. For a module and its archive entries, the planner builds a probe staging
 * plan, and only the target paths that already exist are returned. For a bundle, the paths from
 * its marker listing are expanded, narrowed to those on disk and to what filesToDelete keeps
 * against the keep set, and then paired with cache roots. Those cache roots come from module
 * database file names and from deleted style names. The direct-install check runs on the IO
 * dispatcher.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.ArchiveEntry
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * fileSystem is where installed files and the bundle marker are checked and read, while
 * cacheFileSystem is only passed on to the size calculator here.
 */
class FenvoVanModuleDownloadRepository(
    val fileSystem: FileSystem,
    val cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    val downloadPlanner: FenvoVanModuleDownloadPlanner = FenvoVanModuleDownloadPlanner(),
) : ModuleRegistryRepository,
    ModuleInstaller,
    ModuleUninstaller {
    // Target paths of the probe staging plan that already exist on disk.
    suspend fun planExistingTargetPaths(
        module: DownloadableModule,
        archiveEntries: List<ArchiveEntry>,
    ): Set<String> =
        downloadPlanner.planStaging(
            module,
            archiveEntries,
            "existing-targets",
            null,
            emptySet(),
        ).stagedFiles.map { it.targetPath }.filter { fileSystem.exists(it) }.toSet()

    suspend fun bundleRelatedFilePaths(
        abbreviation: String,
        relativePathsToKeep: Set<String>,
    ): ModuleRelatedFilePaths {
        val markerPath = ModuleStorageSchema.bundleMarkerPath(abbreviation)
        // With no marker on disk the listing is empty, so reading a missing marker is never
        // attempted.
        val listing =
            if (fileSystem.exists(markerPath)) {
                BundleExtraFiles.parseBundleMarkerListing(
                    fileSystem.read(markerPath).decodeToString(),
                )
            } else {
                emptyList()
            }
        // Sibling expansion runs before the existence filter, so only siblings actually present
        // are reported.
        val potentialFiles =
            expandTtsLexiconSiblingPaths(
                BundleExtraFiles.allBundleInstalledPaths(abbreviation, listing),
            )
                .filter { fileSystem.exists(it) }
        val installedFiles =
            BundleExtraFiles.filesToDelete(
                installedPaths = potentialFiles,
                relativePathsToKeep = relativePathsToKeep,
            )
        val sizeCalculator = ModuleInstalledFileSizeCalculator(fileSystem, cacheFileSystem)
        // One snapshot serves every file in the loop instead of rescanning per file.
        val sizeIndex = sizeCalculator.snapshot()
        val derivedCacheRoots =
            installedFiles.flatMap { path ->
                val fileName = path.substringAfterLast('/')
                // A file name that yields no identity pair adds no cache paths; otherwise the
                // pair's first and second become kind and abbreviation.
                val moduleIdentity = moduleIdentityFromDatabaseFileName(fileName)
                if (moduleIdentity == null) {
                    emptyList()
                } else {
                    sizeIndex.relatedFilePaths(
                        kind = moduleIdentity.first,
                        abbreviation = moduleIdentity.second,
                    ).cachePaths
                }
            }
        val loadedStyleCacheRoots =
            BundleExtraFiles.styleNamesDeletedWithListingPaths(
                extraListingPaths = BundleExtraFiles.extraListingPaths(listing),
                relativePathsToKeep = relativePathsToKeep,
            ).map(ModuleCacheSchema::appearanceStyleCachePath)
        // Derived and style roots can overlap, so duplicates are dropped, keeping the first
        // occurrence's order.
        val cacheRoots = (derivedCacheRoots + loadedStyleCacheRoots).distinct()
        return ModuleRelatedFilePaths(
            installedPaths = installedFiles,
            cachePaths = cacheRoots,
        )
    }

    private suspend fun canInstallDirectly(
        module: DownloadableModule,
        plan: ModuleDownloadStagingPlan,
    ): Boolean =
        withContext(dispatcherProvider.io) {
            canInstallDirectlyCheck(
                module = module,
                plan = plan,
                fileSystem = fileSystem,
            )
        }
}
