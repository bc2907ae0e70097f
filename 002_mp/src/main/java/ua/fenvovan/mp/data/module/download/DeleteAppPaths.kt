package ua.fenvovan.mp.data.module.download

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes every app path of the manifest, collecting failures, and returns the paths that were deleted.
 */
private suspend fun CoroutineScope.deleteAppPaths(
    applier: DefaultModulePendingOperationApplier,
    manifest: PendingModuleOperationManifest,
    failures: MutableList<Throwable>,
): List<String> =
    manifest.appPaths.filter { path ->
        runCatching { applier.fileSystem.delete(path) }
            .onFailure {
                // runCatching also catches cancellation, so it is rethrown to let the coroutine
                // cancel instead of being recorded as a delete failure.
                if (it is CancellationException) throw it
                // A failed path is left out of the result, and the remaining paths are still
                // attempted.
                failures += it
            }
            .isSuccess
    }
