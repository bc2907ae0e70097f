/*
 * Applies and manages module operations scheduled as JSON manifests under "module-operations" in
 * the cache file system, and clears scratch files from the durable "modules" directory.
 * applyPendingOperations first runs the leftover cleanup, then reads each manifest in turn, emits
 * an INSTALLING or DELETING progress item and applies it, so collecting the flow drives all the
 * work. The list, has and cancel methods scan the same manifest directory directly, decoding each
 * file with the shared Json instance. File work runs on the IO dispatcher, and scratch deletions
 * are reported through notifyDeletedScratch to the onDeviceAppPathsDeleted callback.
 */
package ua.fenvovan.mp.data.module.download

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationProgress
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationStage
import ua.fenvovan.mp.domain.module.download.ScheduledModuleDeletion
import ua.fenvovan.mp.domain.module.download.ScheduledModuleUpdate
import ua.fenvovan.mp.domain.storage.ModuleScratchFileRules

/**
 * In the code here, fileSystem serves the durable "modules" directory and cacheFileSystem serves
 * "module-operations". Json ignores unknown keys, so manifests carrying extra fields still decode.
 * Each callback defaults to a no-op, so callers pass only the hooks they need.
 */
class DefaultModulePendingOperationApplier(
    internal val fileSystem: FileSystem,
    internal val cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    internal val logger: Logger? = null,
    internal val json: Json = Json { ignoreUnknownKeys = true },
    internal val onInstalledModulesChanged: suspend () -> Unit = {},
    internal val onDeviceAppPathsDeleted: suspend (List<String>) -> Unit = {},
    internal val prepareTargetPathsForApply: suspend (List<String>) -> Unit = {},
) : ModulePendingOperationApplier {

    // This is a cold flow: nothing runs until it is collected, and each collection repeats the
    // cleanup and rescans the manifests. The cleanup finishes before the listing starts, and
    // manifests are handled one at a time in list order. A manifest that fails to read, names an
    // unknown operation or fails to apply is logged, and the loop moves on to the next one.
    override fun applyPendingOperations(): Flow<ModulePendingOperationProgress> = flow {
        withContext(dispatcherProvider.io) { runClassicLeftoverCleanup() }
        val manifests = withContext(dispatcherProvider.io) { listManifestFiles() }
        for (manifestFile in manifests) {
            runCatching {
                val manifest = withContext(dispatcherProvider.io) { readPendingModuleOperationManifest(manifestFile) }
                when (manifest.operation) {
                    "install" -> {
                        // Progress is emitted before the work starts, so the collector sees the
                        // stage while the install runs. emit is called on the collector's context,
                        // outside withContext, as flow requires.
                        emit(
                            ModulePendingOperationProgress(
                                stage = ModulePendingOperationStage.INSTALLING,
                                abbreviation = manifest.abbreviation,
                            ),
                        )
                        applyInstall(manifest, manifestFile.path)
                    }

                    "delete" -> {
                        emit(
                            ModulePendingOperationProgress(
                                stage = ModulePendingOperationStage.DELETING,
                                abbreviation = manifest.abbreviation,
                            ),
                        )
                        applyDelete(manifest, manifestFile.path)
                    }

                    else -> error("Unsupported pending module operation: ${manifest.operation}")
                }
                // Reached only when the apply call returned normally, so this line marks success
                // for this manifest.
                logger?.log(
                    "Pending module operation applied: ${manifest.operation}, abbreviation=${manifest.abbreviation}, operationId=${manifest.id}",
                )
            }.onFailure { error ->
                // Cancellation propagates; any other failure only skips this manifest.
                if (error is CancellationException) throw error
                logger?.log(
                    "Pending module operation failed: manifest=${manifestFile.path}: ${error.withCauses()}",
                )
            }
        }
    }

    // Rebuilds the list from disk on each call. Unreadable manifests are logged and dropped.
    // Manifests for other operations, or whose kind matches no ModuleKind name, are dropped
    // silently. The match ignores case, so a kind written in lower case still matches an
    // upper-case entry name.
    override suspend fun listScheduledModuleDeletions(): List<ScheduledModuleDeletion> =
        withContext(dispatcherProvider.io) {
            cacheFileSystem.listFiles("module-operations")
                .filter { it.path.endsWith(".json") }
                .mapNotNull { file ->
                    val mf = runCatching {
                        json.decodeFromString(
                            PendingModuleOperationManifest.serializer(),
                            cacheFileSystem.read(file.path).decodeToString(),
                        )
                    }.onFailure { error ->
                        logger?.log(
                            "Pending module operation could not be read: ${file.path}: ${error.withCauses()}",
                        )
                    }.getOrNull() ?: return@mapNotNull null
                    if (mf.operation != "delete") return@mapNotNull null
                    // firstOrNull returns the first entry whose name matches; no match drops this
                    // manifest instead of failing the whole list.
                    val kind = ModuleKind.entries.firstOrNull { it.name.equals(mf.kind, ignoreCase = true) }
                        ?: return@mapNotNull null
                    ScheduledModuleDeletion(kind, mf.abbreviation)
                }
        }

    // Same scan as listScheduledModuleDeletions, but it keeps install manifests and returns them
    // as updates.
    override suspend fun listScheduledModuleUpdates(): List<ScheduledModuleUpdate> =
        withContext(dispatcherProvider.io) {
            cacheFileSystem.listFiles("module-operations")
                .filter { it.path.endsWith(".json") }
                .mapNotNull { file ->
                    val mf = runCatching {
                        json.decodeFromString(
                            PendingModuleOperationManifest.serializer(),
                            cacheFileSystem.read(file.path).decodeToString(),
                        )
                    }.onFailure { error ->
                        logger?.log(
                            "Pending module operation could not be read: ${file.path}: ${error.withCauses()}",
                        )
                    }.getOrNull() ?: return@mapNotNull null
                    if (mf.operation != "install") return@mapNotNull null
                    val kind = ModuleKind.entries.firstOrNull { it.name.equals(mf.kind, ignoreCase = true) }
                        ?: return@mapNotNull null
                    ScheduledModuleUpdate(kind, mf.abbreviation)
                }
        }

    // True for any .json file, even one that would fail to decode, so this can report work that
    // applyPendingOperations then only logs as failed.
    override suspend fun hasPendingOperations(): Boolean =
        withContext(dispatcherProvider.io) {
            cacheFileSystem.listFiles("module-operations").any { it.path.endsWith(".json") }
        }

    // Unreadable manifests are skipped without logging. Every matching manifest is removed, so
    // duplicates for the same module are all cancelled. Kind and abbreviation compare without
    // regard to case.
    override suspend fun cancelScheduledDeletion(kind: ModuleKind, abbreviation: String) =
        withContext(dispatcherProvider.io) {
            cacheFileSystem.listFiles("module-operations")
                .filter { it.path.endsWith(".json") }
                .forEach { file ->
                    val mf = runCatching {
                        json.decodeFromString(
                            PendingModuleOperationManifest.serializer(),
                            cacheFileSystem.read(file.path).decodeToString(),
                        )
                    }.getOrNull() ?: return@forEach
                    if (
                        mf.operation == "delete" &&
                        mf.kind.equals(kind.name, ignoreCase = true) &&
                        mf.abbreviation.equals(abbreviation, ignoreCase = true)
                    ) {
                        cacheFileSystem.delete(file.path)
                    }
                }
        }

    override suspend fun cancelScheduledUpdate(kind: ModuleKind, abbreviation: String) =
        withContext(dispatcherProvider.io) {
            cacheFileSystem.listFiles("module-operations")
                .filter { it.path.endsWith(".json") }
                .forEach { file ->
                    val mf = runCatching {
                        json.decodeFromString(
                            PendingModuleOperationManifest.serializer(),
                            cacheFileSystem.read(file.path).decodeToString(),
                        )
                    }.getOrNull() ?: return@forEach
                    if (
                        mf.operation == "install" &&
                        mf.kind.equals(kind.name, ignoreCase = true) &&
                        mf.abbreviation.equals(abbreviation, ignoreCase = true)
                    ) {
                        // The staged files and the path named by the operation id are deleted
                        // first and the manifest last, so the manifest keeps listing its files
                        // until they are gone.
                        mf.stagedFiles.forEach { staged ->
                            cacheFileSystem.delete(staged.stagingPath)
                        }
                        cacheFileSystem.delete("module-operations/${mf.id}")
                        cacheFileSystem.delete(file.path)
                    }
                }
        }

    // Shifts the install onto the IO dispatcher; the caller's emit stays on the collector's
    // context.
    private suspend fun applyInstall(
        manifest: PendingModuleOperationManifest,
        manifestPath: String,
    ) = withContext(dispatcherProvider.io) { installStagedModule(manifest, manifestPath) }

    // Same pattern as applyInstall, for the delete path.
    private suspend fun applyDelete(
        manifest: PendingModuleOperationManifest,
        manifestPath: String,
    ) = withContext(dispatcherProvider.io) { deleteInstalledModule(manifest, manifestPath) }

    override suspend fun scrubDurableModuleScratch() =
        withContext(dispatcherProvider.io) { deleteScratchFilesUnderModules() }

    // A failed listing is treated as an empty directory, so nothing is deleted and nothing is
    // reported.
    private suspend fun deleteScratchFilesUnderModules() {
        val deletedPaths = mutableListOf<String>()
        val moduleFiles = runCatching { fileSystem.listFiles("modules") }.getOrDefault(emptyList())
        // The full set of sibling names goes to the rule, so the decision for one file can depend
        // on what else sits in the directory.
        val fileNamesInDirectory = moduleFiles.map { it.path.substringAfterLast('/') }.toSet()
        moduleFiles.forEach { metadata ->
            val fileName = metadata.path.substringAfterLast('/')
            if (
                ModuleScratchFileRules.shouldDeleteFromDurableModules(fileName, fileNamesInDirectory)
            ) {
                // Each delete is attempted on its own; a failure is logged and the loop continues,
                // and only paths deleted without error are collected.
                runCatching { fileSystem.delete(metadata.path) }
                    .onSuccess { deletedPaths += metadata.path }
                    .onFailure { error ->
                        logger?.log("Failed to delete scratch module file: ${metadata.path}: ${error.withCauses()}")
                    }
            }
        }
        notifyDeletedScratch(deletedPaths)
    }

    private suspend fun notifyDeletedScratch(deletedPaths: List<String>) {
        // With no deletions, neither the log line nor the callback fires. Otherwise the callback
        // receives paths relative to fileSystem, each beginning with "modules/".
        if (deletedPaths.isEmpty()) return
        logger?.log("Deleted ${deletedPaths.size} scratch module files: ${deletedPaths.joinToString()}")
        onDeviceAppPathsDeleted(deletedPaths)
    }


    // Unlike the directory scan, this checks only the fixed names from ModuleScratchFileRules,
    // builds each path as "modules/<name>" and deletes only those that exist. Delete failures are
    // logged and skipped, and the successful paths go to notifyDeletedScratch.
    internal suspend fun deleteKnownClassicLeftoversUnderModules() {
        val deletedPaths = mutableListOf<String>()
        ModuleScratchFileRules.knownDurableModuleLeftoverFileNames.forEach { fileName ->
            val path = "modules/$fileName"
            if (fileSystem.exists(path)) {
                runCatching { fileSystem.delete(path) }
                    .onSuccess { deletedPaths += path }
                    .onFailure { error ->
                        logger?.log("Failed to delete scratch module file: $path: ${error.withCauses()}")
                    }
            }
        }
        notifyDeletedScratch(deletedPaths)
    }
}
