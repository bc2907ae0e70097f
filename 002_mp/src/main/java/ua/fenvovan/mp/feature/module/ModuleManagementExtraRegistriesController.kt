/*
 * Runs the extra-registry screen: loading and refreshing the registry list, an add-by-URL dialog
 * with a check step, a details view, multi-select and deletion. Each action reads its inputs from
 * stateFlow.value and writes results through store.updateState. Repository calls run on
 * dispatcherProvider.io inside coroutines launched on the store's scope. Two jobs are tracked, so
 * a new load or URL check cancels the previous one, and cancelLoads stops both. Adding needs a
 * successful checkExtraRegistryUrl before confirmAddExtraRegistry does anything, and deleting
 * needs requestDeleteSelectedExtraRegistries before confirmDeleteExtraRegistry.
 */
package ua.fenvovan.mp.feature.module

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.di.ModuleManagementDependencies

class ModuleManagementExtraRegistriesController(
    private val store: ModuleManagementStateStore,
    private val dependencies: ModuleManagementDependencies,
    private val dispatcherProvider: DispatcherProvider,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow
    /**
     * Holds the running list load so a repeat call replaces it instead of running alongside it;
     * add and delete coroutines are not tracked here or in the field below.
     */
    private var extraRegistriesJob: Job? = null
    private var extraRegistryAddCheckJob: Job? = null

    internal fun cancelLoads() {
        extraRegistriesJob?.cancel()
        extraRegistryAddCheckJob?.cancel()
    }

    /**
     * Clearing the preview on every edit means a preview fetched for an earlier URL can no longer
     * be confirmed, because confirmAddExtraRegistry reads only the preview.
     */
    internal fun addUrlChanged(url: String) {
        store.updateState {
            it.copy(
                extraRegistryAddUrl = url,
                extraRegistryAddPreview = null,
                extraRegistryAddError = null,
            )
        }
    }

    internal fun dismissDetails() {
        store.updateState { it.copy(extraRegistryDetails = null) }
    }

    internal fun copyDetails(text: String) {
        dependencies.clipboard.copyText(text)
    }

    internal fun dismissDelete() {
        store.updateState { it.copy(extraRegistryPendingDeleteFileNames = null) }
    }

    // Shows the stored registries first, then replaces them with freshly refreshed ones.
    internal fun loadAndRefreshExtraRegistries() {
        // Cancelling first ensures only the newest load writes its results.
        extraRegistriesJob?.cancel()
        extraRegistriesJob = scope.launch {
            // Both flags start true: loading clears once the stored list arrives, while refreshing
            // stays true until the refresh ends, so the stored list can be shown under a refresh
            // indicator.
            store.updateState {
                it.copy(
                    extraRegistriesLoading = true,
                    extraRegistriesRefreshing = true,
                    extraRegistriesError = null,
                )
            }
            try {
                val cached = withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.listRegistries()
                }
                store.updateState {
                    it.copy(
                        extraRegistries = cached,
                        extraRegistriesLoading = false,
                    )
                }
                val refreshed = withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.refreshAllRegistries()
                }
                // If the direction has moved away from the registries screen during the refresh,
                // the refreshed list is discarded and no state is written.
                if (stateFlow.value.direction != ModuleManagementDirection.EXTRA_REGISTRIES) return@launch
                store.updateState {
                    it.copy(
                        extraRegistries = refreshed,
                        extraRegistriesRefreshing = false,
                    )
                }
            } catch (throwable: CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow the catch
                // below would report a cancelled load as an error.
                throw throwable
            } catch (throwable: Exception) {
                // Errors arriving after the user has left the registries screen are not shown.
                if (stateFlow.value.direction != ModuleManagementDirection.EXTRA_REGISTRIES) return@launch
                store.updateState {
                    it.copy(
                        extraRegistriesLoading = false,
                        extraRegistriesRefreshing = false,
                        extraRegistriesError = throwable.message ?: throwable.toString(),
                    )
                }
            }
        }
    }

    internal fun showExtraRegistryAddDialog() {
        // Cancels a pending check so its late result cannot fill the freshly reset dialog.
        extraRegistryAddCheckJob?.cancel()
        store.updateState {
            it.copy(
                extraRegistryAddDialogVisible = true,
                extraRegistryAddUrl = "",
                extraRegistryAddPreview = null,
                extraRegistryAddError = null,
                extraRegistryAddChecking = false,
            )
        }
    }

    internal fun dismissExtraRegistryAddDialog() {
        extraRegistryAddCheckJob?.cancel()
        store.updateState {
            it.copy(
                extraRegistryAddDialogVisible = false,
                extraRegistryAddUrl = "",
                extraRegistryAddPreview = null,
                extraRegistryAddError = null,
                extraRegistryAddChecking = false,
                extraRegistryDetails = null,
            )
        }
    }

    internal fun checkExtraRegistryUrl() {
        // The URL is trimmed and captured before launching, so edits made while the check runs
        // don't change what is checked; an input with surrounding spaces is checked without them.
        val url = stateFlow.value.extraRegistryAddUrl.trim()
        extraRegistryAddCheckJob?.cancel()
        extraRegistryAddCheckJob = scope.launch {
            store.updateState {
                it.copy(
                    extraRegistryAddChecking = true,
                    extraRegistryAddError = null,
                    extraRegistryAddPreview = null,
                )
            }
            try {
                val alreadyAdded = withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.isUrlAlreadyAdded(url)
                }
                // A duplicate URL stops before any fetch and reports the fixed key from the
                // companion instead of a message text.
                if (alreadyAdded) {
                    store.updateState {
                        it.copy(
                            extraRegistryAddChecking = false,
                            extraRegistryAddError = EXTRA_REGISTRY_ALREADY_ADDED_ERROR,
                        )
                    }
                    return@launch
                }
                val preview = withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.fetchRegistry(url)
                }
                // The fetched registry becomes both the preview that confirm will save and the
                // registry shown in details.
                store.updateState {
                    it.copy(
                        extraRegistryAddChecking = false,
                        extraRegistryAddPreview = preview,
                        extraRegistryAddError = null,
                        extraRegistryDetails = preview,
                    )
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // Clearing the preview on failure makes a following confirm do nothing.
                store.updateState {
                    it.copy(
                        extraRegistryAddChecking = false,
                        extraRegistryAddPreview = null,
                        extraRegistryAddError = throwable.message ?: throwable.toString(),
                    )
                }
            }
        }
    }

    internal fun confirmAddExtraRegistry() {
        // With no preview from a successful check there is nothing to save, so the call returns at
        // once.
        val preview = stateFlow.value.extraRegistryAddPreview ?: return
        scope.launch {
            try {
                withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.saveRegistry(preview)
                }
                // The dialog closes only after the save succeeds; a failed save leaves it open and
                // shows the error in extraRegistryAddError.
                dismissExtraRegistryAddDialog()
                val list = withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.listRegistries()
                }
                // The list is read back from the repository instead of appending the preview
                // locally.
                store.updateState { it.copy(extraRegistries = list) }
            } catch (throwable: Exception) {
                store.updateState {
                    it.copy(extraRegistryAddError = throwable.message ?: throwable.toString())
                }
            }
        }
    }

    internal fun showExtraRegistryDetails(fileName: String) {
        // File names match case-insensitively; an unknown name leaves the state unchanged.
        val registry = stateFlow.value.extraRegistries.firstOrNull { it.fileName.equals(fileName, ignoreCase = true) }
            ?: return
        store.updateState {
            it.copy(extraRegistryDetails = registry)
        }
    }

    internal fun enterExtraRegistrySelection(fileName: String) {
        // Selection starts with just the given file, and any pending delete confirmation is
        // dropped.
        store.updateState {
            it.copy(
                extraRegistryPendingDeleteFileNames = null,
                extraRegistrySelectionMode = true,
                extraRegistrySelectedFileNames = setOf(fileName),
            )
        }
    }

    internal fun toggleExtraRegistrySelection(fileName: String) {
        val current = stateFlow.value
        // Toggles are ignored unless selection mode is already on.
        if (!current.extraRegistrySelectionMode) return
        val nextSelection = current.extraRegistrySelectedFileNames.toMutableSet().apply {
            // add returns false when the name is present, so the same call removes it; for example
            // toggling b in {a, b} gives {a}.
            if (!add(fileName)) remove(fileName)
        }
        store.updateState {
            it.copy(
                extraRegistrySelectionMode = nextSelection.isNotEmpty(),
                extraRegistrySelectedFileNames = nextSelection,
            )
        }
    }

    internal fun exitExtraRegistrySelection() {
        store.updateState {
            it.copy(
                extraRegistryPendingDeleteFileNames = null,
                extraRegistrySelectionMode = false,
                extraRegistrySelectedFileNames = emptySet(),
            )
        }
    }

    internal fun requestDeleteSelectedExtraRegistries() {
        val selection = stateFlow.value.extraRegistrySelectedFileNames
        // An empty selection never opens the delete confirmation.
        if (selection.isEmpty()) return
        store.updateState { it.copy(extraRegistryPendingDeleteFileNames = selection) }
    }

    internal fun confirmDeleteExtraRegistry() {
        // Both a null and an empty pending set are ignored.
        val pending = stateFlow.value.extraRegistryPendingDeleteFileNames ?: return
        if (pending.isEmpty()) return
        scope.launch {
            try {
                withContext(dispatcherProvider.io) {
                    // Names are deleted one by one; if one throws, the rest are skipped, earlier
                    // deletions remain, and the catch below reports the error.
                    pending.forEach { name ->
                        dependencies.extraModuleRegistryRepository.deleteRegistry(name)
                    }
                }
                // Reloading from the repository shows what was actually removed instead of
                // filtering the old list.
                val list = withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.listRegistries()
                }
                store.updateState {
                    it.copy(
                        extraRegistries = list,
                        extraRegistryDetails = null,
                        extraRegistryPendingDeleteFileNames = null,
                        extraRegistrySelectionMode = false,
                        extraRegistrySelectedFileNames = emptySet(),
                    )
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // On failure the list is not reloaded, but selection and pending delete are still
                // reset and the message goes to extraRegistriesError.
                store.updateState {
                    it.copy(
                        extraRegistryPendingDeleteFileNames = null,
                        extraRegistrySelectionMode = false,
                        extraRegistrySelectedFileNames = emptySet(),
                        extraRegistriesError = throwable.message ?: throwable.toString(),
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * A fixed key placed in extraRegistryAddError in place of a message when the URL is
         * already added.
         */
        const val EXTRA_REGISTRY_ALREADY_ADDED_ERROR = "already_added"
    }
}
