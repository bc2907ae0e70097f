/*
 * Writes each planned file from the archive to its staging path on the cache file system, logging
 * the resulting size, and then records the pending operation as a JSON manifest at the plan's
 * manifest path.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

internal class StageFilesAndWriteManifest(
    private val plan: ModuleDownloadStagingPlan,
    private val repository: FenvoVanModuleDownloadRepository,
    private val module: DownloadableModule,
    private val archivePath: String,
) {
    suspend operator fun invoke() {
        plan.stagedFiles.forEach { stagedFile ->
            repository.writeStagedFile(stagedFile, archivePath, stagedFile.stagingPath, repository.cacheFileSystem)
            repository.logger?.log(
                "Module download staged: ${module.abbreviation}: ${stagedFile.sourcePath} -> " +
                    "${stagedFile.stagingPath} (${repository.cacheFileSystem.sizeBytes(stagedFile.stagingPath)} bytes)",
            )
        }
        // Written only after the loop, once every staged file is in place; the manifest is built
        // from the module together with the same plan.
        repository.cacheFileSystem.writeAtomically(
            path = plan.manifestPath,
            data = repository.json.encodeToString(
                PendingModuleOperationManifest.serializer(),
                with(repository) { module.toPendingOperation(plan) },
            ).encodeToByteArray(),
        )
    }
}
