package ua.fenvovan.mp.feature.module

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_menu_remove_all_highlighting
import ua.fenvovan.mp.shared.generated.resources.module_management_menu_update_modules_list

// Recomposes the title with the same arguments it was last called with.
@Composable
private fun moduleManagementTitleContent(
    direction: ModuleManagementDirection,
    hiddenDownloadIndicator: String,
    onBack: () -> Unit,
    registryRefreshControl: ModuleManagementRegistryRefreshControl,
    onRegistryRefresh: () -> Unit,
    onRegistryRefreshError: () -> Unit,
    restartAvailable: Boolean,
    onRestartApp: () -> Unit,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onAddExtraRegistry: () -> Unit,
    extraRegistrySelectionMode: Boolean,
    extraRegistrySelectionCount: Int,
    extraRegistriesRefreshing: Boolean,
    onExitExtraRegistrySelection: () -> Unit,
    onDeleteSelectedExtraRegistries: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every argument is passed through unchanged, so a parameter added to ModuleManagementTitle
    // also has to be added here and at each caller.
    ModuleManagementTitle(
        direction = direction,
        hiddenDownloadIndicator = hiddenDownloadIndicator,
        onBack = onBack,
        registryRefreshControl = registryRefreshControl,
        onRegistryRefresh = onRegistryRefresh,
        onRegistryRefreshError = onRegistryRefreshError,
        restartAvailable = restartAvailable,
        onRestartApp = onRestartApp,
        onUpdateModulesList = onUpdateModulesList,
        onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
        onClearAllUpdateHighlights = onClearAllUpdateHighlights,
        clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
        availabilityFilter = availabilityFilter,
        addedUpdatedOnly = addedUpdatedOnly,
        availableOnly = availableOnly,
        fromExtraRegistriesOnly = fromExtraRegistriesOnly,
        onAvailabilityFilterSelected = onAvailabilityFilterSelected,
        onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
        onToggleAvailableOnly = onToggleAvailableOnly,
        onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
        onAddExtraRegistry = onAddExtraRegistry,
        extraRegistrySelectionMode = extraRegistrySelectionMode,
        extraRegistrySelectionCount = extraRegistrySelectionCount,
        extraRegistriesRefreshing = extraRegistriesRefreshing,
        onExitExtraRegistrySelection = onExitExtraRegistrySelection,
        onDeleteSelectedExtraRegistries = onDeleteSelectedExtraRegistries,
        onDismiss = onDismiss,
    )
}

private fun overflowMenuNotDownloadedOnlyClick(
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The menu is closed before the callback runs, so it is already hidden if the callback throws
    // or replaces this screen.
    expanded.value = false
    // This selects a fixed filter value rather than flipping a flag, so choosing it again sends
    // the same value.
    onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY)
}

private fun overflowMenuLocallyAvailableOnlyClick(
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    // Same order as the other menu handlers: the menu closes first, then the filter is applied.
    onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY)
}

private fun overflowMenuAddedUpdatedOnlyClick(
    onToggleAddedUpdatedOnly: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    // Unlike the availability filter, this is a toggle, so choosing the item a second time
    // reverses the first choice.
    onToggleAddedUpdatedOnly()
}

private fun overflowMenuAvailableOnlyClick(
    onToggleAvailableOnly: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onToggleAvailableOnly()
}

private fun overflowMenuFromExtraRegistriesOnlyClick(
    onToggleFromExtraRegistriesOnly: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onToggleFromExtraRegistriesOnly()
}

private fun overflowMenuUpdateModulesListClick(
    onUpdateModulesList: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onUpdateModulesList()
}

private fun overflowMenuUnlockHiddenDownloadAccessClick(
    onUnlockHiddenDownloadAccess: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    // Closing first keeps the menu from staying open over whatever the unlock step shows.
    onUnlockHiddenDownloadAccess()
}

@Composable
private fun overflowMenuUpdateModulesListText(contentColor: Color) {
    // The label is resolved through stringResource during composition, so it follows the current
    // locale instead of a cached string.
    Text(
        text = stringResource(Res.string.module_management_menu_update_modules_list),
        color = contentColor,
    )
}

@Composable
private fun overflowMenuRemoveAllHighlightingText(contentColor: Color) {
    Text(
        text = stringResource(Res.string.module_management_menu_remove_all_highlighting),
        color = contentColor,
    )
}

private fun overflowMenuClearAllUpdateHighlightsClick(
    onClearAllUpdateHighlights: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    // The menu closes whatever the enabled flag says; any check on clearAllUpdateHighlightsEnabled
    // happens before this handler is reached.
    onClearAllUpdateHighlights()
}
