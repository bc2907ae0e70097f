/*
 * Downloads a module archive into a cache path keyed by its operation id and reports each phase as
 * a cold flow of progress stages. After listing the archive and building a staging plan, it either
 * installs the files at once or stages them for a restart. The direct path then calls
 * onInstalledModulesChanged. The archive is removed on every outcome.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema

class FenvoVanModuleDownloadRepository(
    private val dispatcherProvider: DispatcherProvider,
    /** Logger instance, or `null` if logging is disabled. */
    private val logger: Logger? = null,
    /** Invoked after a module has been installed directly, because that changes the set of installed modules. */
    private val onInstalledModulesChanged: suspend () -> Unit = {},
    /** Produces the operation id for an install of the given module. */
    private val operationIdProvider: (DownloadableModule) -> String,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    // Each collection runs a new install. On success the stages arrive as RESOLVING, DOWNLOADING
    // (with the download's own progress events), UNZIPPING, and then either INSTALLING and
    // INSTALLED or STAGING and READY_FOR_RESTART. relativePathsToIgnore may be null and is passed
    // unchanged to buildStagingPlan.
    override fun install(
        module: DownloadableModule,
        relativePathsToIgnore: Set<String>?,
    ): Flow<ModuleDownloadProgress> = channelFlow {
        // The provider's id goes through toSafePathSegment before it becomes part of the archive
        // path and the plan. The same processed id then appears in the log lines and the final
        // progress events.
        val operationId = operationIdProvider(module).toSafePathSegment()
        logger?.log("Module download started: ${module.abbreviation}, operationId=$operationId")
        val archivePath = ModuleCacheSchema.moduleDownloadArchivePath(operationId = operationId)
        try {
            send(ModuleDownloadProgress(ModuleDownloadStage.RESOLVING))

            send(ModuleDownloadProgress(ModuleDownloadStage.DOWNLOADING))
            // Each progress value from the download is forwarded through send, so it reaches the
            // collector between DOWNLOADING and UNZIPPING.
            downloadFromCandidates(module, archivePath) { progress -> send(progress) }

            send(ModuleDownloadProgress(ModuleDownloadStage.UNZIPPING))
            // Listing and planning run on the default dispatcher. The file writes later in this
            // method use the io dispatcher.
            val archiveEntries = withContext(dispatcherProvider.default) { listArchiveEntries(archivePath) }
            logger?.log(
                "Module download archive listed: ${module.abbreviation}, entries=${archiveEntries.size}: " +
                    archiveEntries.joinToString { it.path },
            )
            val plan = withContext(dispatcherProvider.default) {
                buildStagingPlan(module, archiveEntries, operationId, relativePathsToIgnore)
            }

            // The result of canInstallDirectly chooses the branch. Only the direct branch notifies
            // onInstalledModulesChanged and reports sizeBytes.
            if (canInstallDirectly(module, plan)) {
                // Files go straight into their final location, so the module is installed right away.
                send(ModuleDownloadProgress(ModuleDownloadStage.INSTALLING))
                withContext(dispatcherProvider.io) { installDirectly(plan, module, archivePath) }

                // The set of installed modules changed on disk.
                onInstalledModulesChanged()
                logger?.log(
                    "Module download installed successfully: ${module.abbreviation}, operationId=${plan.operationId}, " +
                        "files=${plan.stagedFiles.size}",
                )
                // The size is computed after installDirectly has written the files, and only
                // INSTALLED carries it.
                val size = installedSizeBytes(plan)
                send(
                    ModuleDownloadProgress(
                        stage = ModuleDownloadStage.INSTALLED,
                        operationId = plan.operationId,
                        sizeBytes = size,
                    ),
                )
            } else {
                // Files are copied into this operation's staging directory and take effect after a restart.
                send(ModuleDownloadProgress(ModuleDownloadStage.STAGING))
                withContext(dispatcherProvider.io) { stageFiles(plan, module, archivePath) }
                logger?.log(
                    "Module download staged successfully: ${module.abbreviation}, operationId=${plan.operationId}, " +
                        "files=${plan.stagedFiles.size}",
                )
                send(ModuleDownloadProgress(ModuleDownloadStage.READY_FOR_RESTART, operationId = plan.operationId))
            }
        } catch (t: Throwable) {
            // The catch takes any Throwable, so cancellation is logged here as well, together with
            // its cause chain.
            logger?.log("Module download failed: ${module.abbreviation}, operationId=$operationId: ${t.withCauses()}")
            // The rethrow passes the failure on to the collector. The finally block wraps
            // cleanUpArchive in NonCancellable, so its suspending work still runs after the flow
            // is cancelled.
            throw t
        } finally {
            // The downloaded archive is removed whether or not the install succeeded.
            withContext(NonCancellable) { cleanUpArchive(archivePath) }
        }
    }

}
