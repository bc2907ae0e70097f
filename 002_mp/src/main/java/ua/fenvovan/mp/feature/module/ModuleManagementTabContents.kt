/*
 * Builds the page bodies of the module management screen inside a Column: the modules list, the
 * extra registries list and the direction chooser. Each page reads a ModuleManagementState
 * snapshot and turns every user action into a ModuleManagementUiEvent passed to onEvent, so these
 * composables remember no state of their own. The modules and extra registries pages stack the
 * shared title and the restart notice above a Box that takes the remaining height through
 * weight(1f). The direction chooser gives the shared title a freshly built default
 * ModuleManagementState instead of the live one.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_restart_reason

// Used when no language display-name provider is wired: every language shows its code.
private val NoLanguageDisplayNames = object : LanguageDisplayNameProvider {
    // Returning null for every code means no localized name is ever found; this object is used
    // only when the caller passes a null provider, through the elvis in ModulesTabContent.
    override fun localizedLanguageName(languageCode: String, displayLanguageCode: String): String? = null
}

/**
 * Modules page: title with the module menus, the restart notice and the modules step.
 */
@Composable
internal fun ColumnScope.ModulesTabContent(
    state: ModuleManagementState,
    onBack: (() -> Unit)?,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    onRequestDismiss: () -> Unit,
    loadingText: StringResource,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
) {
    // Title comes first and the notice second, so the notice sits directly under the title; both
    // take their natural height before the Box below is measured.
    ModuleManagementPageTitle(state, onBack, onEvent, onRequestDismiss)
    ModuleManagementRestartNotice(state)
    // weight(1f) is reachable because this is a ColumnScope extension; the step gets whatever
    // height the title and notice leave.
    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
        // Several arguments are derived rather than copied: itemsListPending is true while either
        // language modules or a list rebuild are pending, itemStatusKnown is false while
        // updateDeleteModulesPending is set, and the progress fraction is always passed but shown
        // only in NETWORK_DOWNLOAD mode. Item selection sends only item.key, while operations,
        // cancellations, highlight clearing and sharing send the whole item.
        ModuleManagementModulesStep(
            direction = ModuleManagementDirection.MODULES,
            loading = state.loading,
            itemsListPending = state.languageModulesPending || state.listRebuildPending,
            itemStatusKnown = !state.updateDeleteModulesPending,
            registryLoadingMode = state.registryLoadingMode,
            loadingTextResource = loadingText,
            loadingProgressFraction = state.moduleRegistryRefreshFraction,
            loadingProgressVisible = state.registryLoadingMode == ModuleManagementRegistryLoadingMode.NETWORK_DOWNLOAD,
            errorMessage = state.errorMessage,
            languages = state.languages,
            selectedLanguage = state.selectedLanguage,
            languageSelectionPending = state.downloadLanguageSelectionPending,
            groupedItems = state.groupedItems,
            selectedItemKey = state.selectedItemKey,
            selectedBundleContents = state.selectedBundleContents,
            activeOperations = state.activeOperations,
            focusModuleKind = state.focusModuleKind,
            displayLanguageCode = displayLanguageCode,
            languageDisplayNameProvider = languageDisplayNameProvider ?: NoLanguageDisplayNames,
            onLanguageSelected = { language -> onEvent(ModuleManagementUiEvent.LanguageSelected(language)) },
            itemQuery = state.itemQuery,
            onItemQueryChange = { query -> onEvent(ModuleManagementUiEvent.ItemQueryChanged(query)) },
            onExpandedKindsChanged = { kinds -> onEvent(ModuleManagementUiEvent.ExpandedKindsChanged(kinds)) },
            onItemSelected = { item -> onEvent(ModuleManagementUiEvent.ItemSelected(item.key)) },
            onStartOperation = { item, kind -> onEvent(ModuleManagementUiEvent.StartOperation(item, kind)) },
            onCancelActiveOperation = { onEvent(ModuleManagementUiEvent.CancelActiveOperation) },
            onCancelScheduledDeletion = { item -> onEvent(ModuleManagementUiEvent.CancelScheduledDeletion(item)) },
            onCancelScheduledUpdate = { item -> onEvent(ModuleManagementUiEvent.CancelScheduledUpdate(item)) },
            onClearUpdateHighlight = { item -> onEvent(ModuleManagementUiEvent.ClearUpdateHighlight(item)) },
            moduleShare = state.moduleShare,
            onShareModule = if (state.moduleShareAvailable) {
                { item -> onEvent(ModuleManagementUiEvent.ShareModule(item)) }
            } else {
                // A null callback here means the share action is not offered; it is non-null only
                // when moduleShareAvailable is true.
                null
            },
        )
    }
}

/**
 * Extra registries page: title with the registry selection chrome and the registry list.
 */
@Composable
internal fun ColumnScope.ExtraModuleRegistriesContent(
    state: ModuleManagementState,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onBack: (() -> Unit)?,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    onRequestDismiss: () -> Unit,
) {
    // The title also reflects the live registry selection mode and the count of selected file
    // names taken from this state.
    ModuleManagementPageTitle(state, onBack, onEvent, onRequestDismiss)
    ModuleManagementRestartNotice(state)
    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
        // Every registry callback sends only registry.fileName in its event, so the handler of
        // these events works from the file name, not the registry object.
        ExtraModuleRegistriesStep(
            registries = state.extraRegistries,
            selectionMode = state.extraRegistrySelectionMode,
            selectedFileNames = state.extraRegistrySelectedFileNames,
            errorMessage = state.extraRegistriesError,
            onEnterSelection = { registry ->
                onEvent(ModuleManagementUiEvent.EnterExtraRegistrySelection(registry.fileName))
            },
            onToggleSelection = { registry ->
                onEvent(ModuleManagementUiEvent.ToggleExtraRegistrySelection(registry.fileName))
            },
            onShowModules = { registry ->
                onEvent(ModuleManagementUiEvent.ShowExtraRegistryDetails(registry.fileName))
            },
        )
    }
}

/**
 * Direction chooser: a title without page menus, then one choice per direction.
 */
@Composable
internal fun ColumnScope.DirectionSelectionContent(
    onEvent: (ModuleManagementUiEvent) -> Unit,
) {
    // A default ModuleManagementState replaces the live one, so the title shows what that default
    // yields; onBack is null, so the title gets no back action, and the trailing lambda is
    // onRequestDismiss, which sends RequestDismiss.
    ModuleManagementPageTitle(ModuleManagementState(), null, onEvent) {
        onEvent(ModuleManagementUiEvent.RequestDismiss)
    }
    // Same weighted Box as the other pages, so the direction step fills the height below the
    // title.
    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
        ModuleManagementDirectionStep(
            onDirectionSelected = { direction -> onEvent(ModuleManagementUiEvent.DirectionSelected(direction)) },
        )
    }
}

/**
 * Maps state fields into ModuleManagementTitle parameters and each title action into an event.
 * clearAllUpdateHighlightsEnabled is true when at least one item has updateAvailable, so it is
 * false for an empty list. extraRegistriesRefreshing merges loading and refreshing into one flag.
 * onDismiss is the one action that is not wrapped in an event: it calls the given onRequestDismiss
 * directly.
 */
@Composable
private fun ModuleManagementPageTitle(
    state: ModuleManagementState,
    onBack: (() -> Unit)?,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    onRequestDismiss: () -> Unit,
) {
    ModuleManagementTitle(
        direction = state.direction,
        hiddenDownloadIndicator = state.hiddenDownloadAccess.indicatorLetter,
        onBack = onBack,
        registryRefreshControl = state.registryRefreshControl,
        onRegistryRefresh = { onEvent(ModuleManagementUiEvent.ApplyPendingModuleRegistry) },
        onRegistryRefreshError = { onEvent(ModuleManagementUiEvent.ShowRegistryRefreshError) },
        restartAvailable = state.restartAvailable,
        onRestartApp = { onEvent(ModuleManagementUiEvent.RestartApp) },
        onUpdateModulesList = { onEvent(ModuleManagementUiEvent.ForceRegistryRefresh) },
        onUnlockHiddenDownloadAccess = { onEvent(ModuleManagementUiEvent.UnlockHiddenDownloadAccess) },
        onClearAllUpdateHighlights = { onEvent(ModuleManagementUiEvent.ClearAllUpdateHighlights) },
        clearAllUpdateHighlightsEnabled = state.items.any { item -> item.updateAvailable },
        availabilityFilter = state.availabilityFilter,
        addedUpdatedOnly = state.addedUpdatedOnly,
        availableOnly = state.availableOnly,
        fromExtraRegistriesOnly = state.fromExtraRegistriesOnly,
        onAvailabilityFilterSelected = { filter -> onEvent(ModuleManagementUiEvent.AvailabilityFilterSelected(filter)) },
        onToggleAddedUpdatedOnly = { onEvent(ModuleManagementUiEvent.ToggleAddedUpdatedOnly) },
        onToggleAvailableOnly = { onEvent(ModuleManagementUiEvent.ToggleAvailableOnly) },
        onToggleFromExtraRegistriesOnly = { onEvent(ModuleManagementUiEvent.ToggleFromExtraRegistriesOnly) },
        onAddExtraRegistry = { onEvent(ModuleManagementUiEvent.ShowExtraRegistryAddDialog) },
        extraRegistrySelectionMode = state.extraRegistrySelectionMode,
        extraRegistrySelectionCount = state.extraRegistrySelectedFileNames.size,
        extraRegistriesRefreshing = state.extraRegistriesLoading || state.extraRegistriesRefreshing,
        onExitExtraRegistrySelection = { onEvent(ModuleManagementUiEvent.ExitExtraRegistrySelection) },
        onDeleteSelectedExtraRegistries = { onEvent(ModuleManagementUiEvent.RequestDeleteSelectedExtraRegistries) },
        onDismiss = onRequestDismiss,
    )
}

// Shown under the title while a restart is pending or finished operations still need one.
@Composable
private fun ModuleManagementRestartNotice(state: ModuleManagementState) {
    // Either flag shows the same fixed reason text; with both false nothing is composed and the
    // Box moves up.
    if (state.restartPending || state.pendingRestartOperations) {
        // Padding is applied twice: the dialog horizontal padding first, then extra bottom space
        // separating the notice from the content Box.
        Text(
            text = stringResource(Res.string.module_management_restart_reason),
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogHorizontalPadding())
                .padding(bottom = UiDimensions.spaceMd),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
