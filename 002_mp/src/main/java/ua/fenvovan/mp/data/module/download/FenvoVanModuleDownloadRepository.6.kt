/*
 * Stages module uninstalls and downloads module archives from candidate URLs, reporting each stage
 * as a ModuleDownloadProgress. uninstall is a channelFlow that sends DELETING, runs
 * stageModuleDeletion on the io dispatcher, then sends READY_FOR_RESTART with the operation id.
 * downloadFromCandidates rewrites and encodes each candidate URL, streams it into cacheFileSystem
 * at archivePath, and forwards progress fractions to its callback. In both paths a
 * CancellationException is rethrown without logging, while other failures are logged and then
 * propagated.
 */
package ua.fenvovan.mp.data.module.download

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.net.HttpUrlEncoder
import ua.fenvovan.mp.common.net.ResumableUrlFileDownloader
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

/**
 * The logger is optional; every log call is skipped when it is null.
 */
class FenvoVanModuleDownloadRepository(
    private val cacheFileSystem: FileSystem,
    private val logger: Logger?,
    private val dispatcherProvider: DispatcherProvider,
    private val moduleDownloadUrlTransform: (String) -> String,
    private val deleteOperationIdProvider: (ModuleKind, String) -> String,
    private val archiveDownloader: ResumableUrlFileDownloader,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    override fun uninstall(
        kind: ModuleKind,
        abbreviation: String,
        relativePathsToKeep: Set<String>,
    ): Flow<ModuleDownloadProgress> = channelFlow {
        // The id passes through toSafePathSegment before it is used for staging, logging and the
        // final progress event.
        val operationId = deleteOperationIdProvider(kind, abbreviation).toSafePathSegment()
        logger?.log("Module deletion staging started: $abbreviation, kind=${kind.name}, operationId=$operationId")
        // DELETING is sent before any staging work, so a collector sees a stage even if staging
        // later throws.
        send(ModuleDownloadProgress(ModuleDownloadStage.DELETING))

        try {
            // Only the staging work moves to the io dispatcher; the sends run in the flow's own
            // context.
            val deletionPlan = withContext(dispatcherProvider.io) {
                stageModuleDeletion(
                    kind = kind,
                    abbreviation = abbreviation,
                    relativePathsToKeep = relativePathsToKeep,
                    operationId = operationId,
                )
            }
            // The logged file count is the sum of the app paths and the cache paths in the plan.
            logger?.log(
                "Module deletion staged successfully: $abbreviation, kind=${kind.name}, operationId=$operationId, " +
                    "files=${deletionPlan.relatedFiles.appPaths.size + deletionPlan.relatedFiles.cachePaths.size}, " +
                    "removedPendingUpdates=${deletionPlan.removedPendingUpdates}",
            )
            send(ModuleDownloadProgress(ModuleDownloadStage.READY_FOR_RESTART, operationId = operationId))
        } catch (throwable: Throwable) {
            // Cancellation is rethrown first so that it is not logged as a staging failure.
            if (throwable is CancellationException) throw throwable
            logger?.log(
                "Module deletion staging failed: $abbreviation, kind=${kind.name}, operationId=$operationId: " +
                    throwable.withCauses(),
            )
            // Rethrowing ends the flow with the error, and READY_FOR_RESTART is never sent.
            throw throwable
        }
    }

    // Tries the candidate URLs in order; the first successful download ends the search.
    private suspend fun downloadFromCandidates(
        module: DownloadableModule,
        archivePath: String,
        onProgress: suspend (ModuleDownloadProgress) -> Unit,
    ) {
        // This flag tells an empty candidate list apart from a list where every URL failed, and it
        // picks the exception message below.
        var attemptedUrl = false
        var lastThrowable: Throwable? = null

        for (candidateUrl in module.candidateUrls) {
            attemptedUrl = true
            val transformedUrl = moduleDownloadUrlTransform(candidateUrl)
            // The transform runs first, and encoding is applied to its result.
            val url = HttpUrlEncoder.encodeIllegalCharacters(transformedUrl)
            try {
                val sizeBytes = withContext(dispatcherProvider.io) {
                    // This value is local to each attempt, so a new candidate starts reporting
                    // again from scratch. For example, 512 of 2048 bytes gives 0.25, and a
                    // repeated 0.25 is not sent again. A null or zero total gives null, which is
                    // sent only once in a row.
                    var lastReportedFraction: Float? = null
                    archiveDownloader.download(
                        url = url,
                        destinationFileSystem = cacheFileSystem,
                        destinationPath = archivePath,
                        onProgress = { downloaded, total ->
                            val nextFraction = if (total != null && total > 0L) {
                                (downloaded.toFloat() / total).coerceIn(0f, 1f)
                            } else {
                                null
                            }
                            if (nextFraction != lastReportedFraction) {
                                lastReportedFraction = nextFraction
                                onProgress(
                                    ModuleDownloadProgress(
                                        ModuleDownloadStage.DOWNLOADING,
                                        module.abbreviation,
                                        nextFraction,
                                    ),
                                )
                            }
                        },
                    )
                }
                // The size on disk is read separately and is only logged next to the size the
                // downloader returned and the registry size. It is not compared with them.
                val persistedSize = withContext(dispatcherProvider.io) {
                    cacheFileSystem.sizeBytes(archivePath)
                }
                logger?.log(
                    "Module download source succeeded: ${module.abbreviation}: $url ($sizeBytes bytes, archiveOnDisk=$persistedSize, registrySizeBytes=${module.sizeBytes})",
                )
                // Returning here skips the remaining candidates and the exception below.
                return
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                // Only the most recent failure is kept, and it becomes the cause of the final
                // exception.
                lastThrowable = throwable
                logger?.log("Module download source failed: $url: ${throwable.withCauses()}")
            }
        }

        throw ModuleDownloadException(
            message = if (!attemptedUrl) {
                "No downloadable URL is defined for ${module.abbreviation}."
            } else {
                "No downloadable URL succeeded for ${module.abbreviation}."
            },
            cause = lastThrowable,
        )
    }

}
