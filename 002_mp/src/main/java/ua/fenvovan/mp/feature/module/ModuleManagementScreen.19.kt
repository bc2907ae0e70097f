package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry
import ua.fenvovan.mp.domain.profile.ProfilePrefs

private suspend fun loadLanguageNames(
    languages: List<String>,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
): Map<String, String> {
    // A linked map keeps the labels in the order of the input list.
    val result = linkedMapOf<String, String>()
    languages.forEach { language ->
        val normalizedLanguage = language.trim().lowercase()
        val label =
                languageDisplayNameProvider.displayNameFor(normalizedLanguage, displayLanguageCode)
        // Keys are display labels and values are normalized codes. When two entries share a label,
        // the first one is kept. For example, "EN " and "en" both become "en", so the second is
        // dropped.
        result.putIfAbsent(label, normalizedLanguage)
    }
    return result
}

/*
 * Starts loading the language display names once: nothing happens when the names are already
 * there or a load is still running. The loading flag is cleared whether the load succeeds or fails.
 */
private fun ensureLanguageNamesLoaded(
    languages: List<String>,
    scope: CoroutineScope,
    languageNames: MutableState<Map<String, String>?>,
    loadNamesJob: MutableState<Job?>,
    languageNamesLoading: MutableState<Boolean>,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
) {
    if (languageNames.value != null) return
    if (loadNamesJob.value?.isActive == true) return
    // An empty list is stored as an empty map without launching anything. A non-null value then
    // counts as loaded, and later calls return at the first check.
    if (languages.isEmpty()) {
        languageNames.value = emptyMap()
        return
    }
    // The flag is set before the launch, so it is already true when the job starts.
    languageNamesLoading.value = true
    loadNamesJob.value = scope.launch {
        try {
            // The labels are built on the Default dispatcher, off the caller's thread.
            languageNames.value = withContext(Dispatchers.Default) {
                loadLanguageNames(languages, displayLanguageCode, languageDisplayNameProvider)
            }
        } finally {
            // If the load fails or is cancelled, languageNames stays null. The next call then
            // starts a fresh load, because the job is no longer active.
            languageNamesLoading.value = false
        }
    }
}

private fun isAbbreviationTruncated(abbreviationTruncated: MutableState<Boolean>): Boolean =
    abbreviationTruncated.value

private fun setAbbreviationTruncated(abbreviationTruncated: MutableState<Boolean>, value: Boolean) {
    abbreviationTruncated.value = value
}

private fun isShowUpdateInfo(showUpdateInfo: MutableState<Boolean>): Boolean =
    showUpdateInfo.value

private fun setShowUpdateInfo(showUpdateInfo: MutableState<Boolean>, value: Boolean) {
    showUpdateInfo.value = value
}

internal fun updateModulesListPressGesture_readCurrentOnClick(
    currentOnClick: State<() -> Unit>,
): () -> Unit = currentOnClick.value

internal fun updateModulesListPressGesture_readCurrentOnHoldUnlock(
    currentOnHoldUnlock: State<() -> Unit>,
): () -> Unit = currentOnHoldUnlock.value

// Default for the profile preferences callback: changes are ignored.
private val ignoreProfilePrefsChanged: (ProfilePrefs) -> Unit = {}

private fun onAvailabilityFilterSelected(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    filter: ModuleManagementAvailabilityFilter,
) {
    onEvent(ModuleManagementUiEvent.AvailabilityFilterSelected(filter))
}

private fun onDirectionSelected(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    direction: ModuleManagementDirection,
) {
    onEvent(ModuleManagementUiEvent.DirectionSelected(direction))
}

private fun onLanguageSelected(onEvent: (ModuleManagementUiEvent) -> Unit, language: String?) {
    onEvent(ModuleManagementUiEvent.LanguageSelected(language))
}

private fun onItemQueryChanged(onEvent: (ModuleManagementUiEvent) -> Unit, query: String) {
    onEvent(ModuleManagementUiEvent.ItemQueryChanged(query))
}

private fun onExpandedKindsChanged(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    kinds: Set<ModuleManagementKind>,
) {
    onEvent(ModuleManagementUiEvent.ExpandedKindsChanged(kinds))
}

private fun onItemSelected(onEvent: (ModuleManagementUiEvent) -> Unit, item: ModuleManagementItem) {
    // Only the item key is sent, not the whole item.
    onEvent(ModuleManagementUiEvent.ItemSelected(item.key))
}

private fun onStartOperation(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
    kind: ModuleManagementOperationKind,
) {
    onEvent(ModuleManagementUiEvent.StartOperation(item, kind))
}

private fun onCancelScheduledDeletion(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
) {
    onEvent(ModuleManagementUiEvent.CancelScheduledDeletion(item))
}

private fun onCancelScheduledUpdate(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
) {
    onEvent(ModuleManagementUiEvent.CancelScheduledUpdate(item))
}

private fun onClearUpdateHighlight(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
) {
    onEvent(ModuleManagementUiEvent.ClearUpdateHighlight(item))
}

private fun onShareModule(onEvent: (ModuleManagementUiEvent) -> Unit, item: ModuleManagementItem) {
    onEvent(ModuleManagementUiEvent.ShareModule(item))
}

private fun onEnterExtraRegistrySelection(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    registry: ExtraModuleRegistry,
) {
    // Extra registries are identified by their file name in all three registry events.
    onEvent(ModuleManagementUiEvent.EnterExtraRegistrySelection(registry.fileName))
}

private fun onToggleExtraRegistrySelection(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    registry: ExtraModuleRegistry,
) {
    onEvent(ModuleManagementUiEvent.ToggleExtraRegistrySelection(registry.fileName))
}

private fun onShowExtraRegistryDetails(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    registry: ExtraModuleRegistry,
) {
    onEvent(ModuleManagementUiEvent.ShowExtraRegistryDetails(registry.fileName))
}
