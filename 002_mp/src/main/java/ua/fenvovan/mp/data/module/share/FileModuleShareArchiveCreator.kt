/*
 * Builds a shareable zip of one module's installed files. A fresh size-calculator snapshot
 * supplies the module's app-side paths. Those paths are held against sync apply and then zipped
 * from the app file system into the cache file system. The cache staging directory is the state
 * that createArchive and clearArchives share, so a failed build wipes it before the error
 * propagates.
 */
package ua.fenvovan.mp.data.module.share

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.common.port.ZipArchiveEntry
import ua.fenvovan.mp.data.module.download.ModuleInstalledFileSizeCalculator
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.share.ModuleShareArchive
import ua.fenvovan.mp.domain.module.share.ModuleShareArchiveCreator
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle

/**
 * Zips every installed file of a single module into a freshly created
 * archive in the cache directory.
 *
 * The archive is rebuilt on every request; any previous archives are
 * cleared first. While the files are being zipped, a sync-apply hold is
 * kept on each of them.
 */
class FileModuleShareArchiveCreator(
    private val appFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val zipArchiveCreator: ZipArchiveCreator,
    private val syncApplyGate: SyncApplyGate,
) : ModuleShareArchiveCreator {

    override suspend fun createArchive(
        kind: ModuleKind,
        abbreviation: String,
    ): ModuleShareArchive {
        clearArchives()

        val snapshot = ModuleInstalledFileSizeCalculator(
            fileSystem = appFileSystem,
            cacheFileSystem = cacheFileSystem,
        ).snapshot()
        // Bundle marker files are excluded, and sorting gives a stable entry order in the zip for
        // the same set of files.
        val sourcePaths = snapshot.relatedFilePaths(kind, abbreviation)
            .appPaths
            .filterNot(ModuleFileNameSuffixes::isBundleMarkerFileName)
            .sorted()
        // With no files, an IllegalStateException is thrown before any hold is taken or any
        // archive is written.
        check(sourcePaths.isNotEmpty()) { "No installed files for module $abbreviation" }

        val moduleSuffix = ModuleFileNameSuffixes.databaseModuleSuffixFor(kind)
        val archiveFileName = "$abbreviation${moduleSuffix}.zip"
        val archivePath = "$STAGING_DIRECTORY/$archiveFileName"

        // Each hold is recorded as soon as it is acquired, so if a later acquire throws, the
        // finally block still releases the earlier ones.
        val holds = mutableListOf<SyncApplyHoldHandle>()
        try {
            sourcePaths.forEach { path ->
                holds += syncApplyGate.acquireSyncApplyHold(
                    path = path,
                    reasonId = "module_share",
                )
            }
            val entries = sourcePaths.map { sourcePath ->
                ZipArchiveEntry(
                    entryName = BundleExtraFiles.listingPathForInstalledPath(sourcePath),
                    sourcePath = sourcePath,
                )
            }
            zipArchiveCreator.zipEntries(
                sourceFileSystem = appFileSystem,
                entries = entries,
                archiveFileSystem = cacheFileSystem,
                archivePath = archivePath,
            )
        } catch (error: Throwable) {
            // NonCancellable keeps the suspend cleanup running even when the error is a
            // cancellation, and the original error is rethrown afterwards.
            withContext(NonCancellable) {
                clearArchives()
            }
            throw error
        } finally {
            // Holds are released on both success and failure, and only after zipping has finished.
            holds.forEach(syncApplyGate::clearSyncApplyHold)
        }

        // The returned path lies inside the staging directory, so the next createArchive or
        // clearArchives call deletes the file it names.
        return ModuleShareArchive(
            absolutePath = cacheFileSystem.absolutePath(archivePath),
            fileName = archiveFileName,
        )
    }

    override suspend fun clearArchives() {
        // Deleting the whole staging directory removes every earlier archive, and runCatching
        // swallows any failure of that delete.
        runCatching { cacheFileSystem.delete(STAGING_DIRECTORY) }
    }

    companion object {
        const val STAGING_DIRECTORY = "module-share"
    }
}
