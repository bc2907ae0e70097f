/*
 * Packs a locally present module into a share archive off the main thread and hands the file to
 * the UI as a command, tracking progress and failures in the store's moduleShare state.
 * shareModule marks the item as in progress, builds the archive on the io dispatcher inside
 * store.scope, then clears the status and sends ShareModuleArchive. archiveHandedOff later deletes
 * the archives once the UI has them, and cancel stops a running share.
 */
package ua.fenvovan.mp.feature.module

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.di.ModuleManagementDependencies

class ModuleManagementShareController(
    private val store: ModuleManagementStateStore,
    private val dependencies: ModuleManagementDependencies,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Holds the running share so that new requests are ignored while it is active and so that
     * cancel can stop it.
     */
    private var shareJob: Job? = null

    /**
     * Needs both an archive creator and a text share that can share local files.
     */
    internal val available: Boolean
        get() = dependencies.moduleShareArchiveCreator != null && dependencies.textShare.supportsLocalFileShare

    internal fun shareModule(item: ModuleManagementItem) {
        val creator = dependencies.moduleShareArchiveCreator ?: return
        if (!item.locallyPresent || shareJob?.isActive == true) return
        // A status with only the item key, and no error message, marks that item as being packed.
        store.updateState { state -> state.copy(moduleShare = ModuleShareStatus(itemKey = item.key)) }
        shareJob = store.scope.launch {
            try {
                // A null archive becomes an IllegalStateException through error, so the catch
                // below reports it like any other failure.
                val archive = withContext(dispatcherProvider.io) {
                    creator.createArchive(
                        kind = item.kind,
                        abbreviation = item.abbreviation,
                    )
                } ?: error("No archive was produced for ${item.abbreviation}")
                // The in-progress status is cleared before the command goes out on the channel.
                store.updateState { state -> state.copy(moduleShare = null) }
                store.commandsChannel.send(
                    ModuleManagementUiCommand.ShareModuleArchive(
                        abbreviation = item.abbreviation,
                        absolutePath = archive.absolutePath,
                        fileName = archive.fileName,
                    ),
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancellation through cancel ends the coroutine instead of being
                // stored as an error.
                throw error
            } catch (error: Exception) {
                // Keeps the item key and falls back to toString when the exception has no message.
                store.updateState { state ->
                    state.copy(
                        moduleShare = ModuleShareStatus(
                            itemKey = item.key,
                            errorMessage = error.message ?: error.toString(),
                        ),
                    )
                }
            }
        }
    }

    /** Clears the created share archives once the UI has taken them over. */
    internal fun archiveHandedOff() {
        val creator = dependencies.moduleShareArchiveCreator ?: return
        store.scope.launch(dispatcherProvider.io) {
            creator.clearArchives()
        }
    }

    internal fun cancel() {
        // The moduleShare status is left as it was, because the cancelled coroutine rethrows
        // without updating state.
        shareJob?.cancel()
        shareJob = null
    }
}
