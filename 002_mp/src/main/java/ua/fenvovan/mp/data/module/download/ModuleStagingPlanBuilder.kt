/*
 * Builds a staging plan for one module's archive entries. The repository first finds which target
 * paths already exist. Its download planner then receives that set together with the operation id
 * and the relative paths to ignore.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.ArchiveEntry
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

internal class ModuleStagingPlanBuilder(
    private val repository: FenvoVanModuleDownloadRepository,
    private val module: DownloadableModule,
    private val archiveEntries: List<ArchiveEntry>,
    private val operationId: String,
    private val relativePathsToIgnore: Set<String>
) {
    suspend operator fun invoke(): ModuleDownloadStagingPlan {
        val existingTargetPaths = repository.planExistingTargetPaths(module, archiveEntries)
        return repository.downloadPlanner.planStaging(
            module = module,
            archiveEntries = archiveEntries,
            operationId = operationId,
            relativePathsToIgnore = relativePathsToIgnore,
            existingTargetPaths = existingTargetPaths
        )
    }
}
