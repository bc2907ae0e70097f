/*
 * Extracts each planned file from the archive directly to its target path on the main file system,
 * logging the resulting size, then verifies all targets together once every file has been written.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

internal class InstallStagedFiles(
    private val plan: ModuleDownloadStagingPlan,
    private val repository: FenvoVanModuleDownloadRepository,
    private val archivePath: String,
    private val module: DownloadableModule,
) {
    suspend operator fun invoke() {
        plan.stagedFiles.forEach { stagedFile ->
            repository.writeStagedFile(stagedFile, archivePath, stagedFile.targetPath, repository.fileSystem)
            repository.logger?.log(
                "Module download extracted: ${module.abbreviation}: ${stagedFile.sourcePath} -> " +
                    "${stagedFile.targetPath} (${repository.fileSystem.sizeBytes(stagedFile.targetPath)} bytes)",
            )
        }
        // Runs only after the loop, so verification sees the complete set of targets.
        repository.verifyInstalledModuleFiles(plan.stagedFiles.map { it.targetPath })
    }
}
