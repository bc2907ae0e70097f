package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

// Direct install is possible only when the module is absent locally and none of its staged target files exists yet.
internal fun canInstallDirectlyCheck(
    module: DownloadableModule,
    plan: ModuleDownloadStagingPlan,
    repository: FenvoVanModuleDownloadRepository,
): suspend CoroutineScope.() -> Boolean = {
    !module.locallyPresent && plan.stagedFiles.none { file -> repository.fileSystem.exists(file.targetPath) }
}
