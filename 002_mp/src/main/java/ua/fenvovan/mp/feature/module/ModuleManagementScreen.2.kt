package ua.fenvovan.mp.feature.module

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.LocalSelectionModeChrome
import ua.fenvovan.mp.common.ui.style.SelectionModeChrome
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeChrome
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_context_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_management_dialog_title

/**
 * Title bar for the module management screens. It picks the title from the direction and switches
 * to selection colors while extra registries are being selected.
 */
@Composable
private fun ModuleManagementTitle(
    direction: ModuleManagementDirection?,
    hiddenDownloadIndicator: String?,
    onBack: (() -> Unit)?,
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
    val baseTitle = stringResource(Res.string.module_management_dialog_title)
    // A null direction or MODULES gives the plain title. EXTRA_REGISTRIES shows only its own
    // title. Every other direction fills the context format with the base title and the
    // direction's title.
    val pageTitle = when (direction) {
        null, ModuleManagementDirection.MODULES -> baseTitle
        ModuleManagementDirection.EXTRA_REGISTRIES -> {
            stringResource(getTitleResource(ModuleManagementDirection.EXTRA_REGISTRIES))
        }

        else -> stringResource(
            Res.string.module_management_context_dialog_title,
            baseTitle,
            stringResource(getTitleResource(direction)),
        )
    }
    // A non-null indicator is appended after one space, so "A" with "B" becomes "A B". A null
    // indicator leaves the title unchanged.
    val title = hiddenDownloadIndicator?.let { indicator ->
        "$pageTitle $indicator"
    } ?: pageTitle
    // A null direction shows neither the module menus nor the extra-registry controls.
    val showModulesMenus = direction == ModuleManagementDirection.MODULES
    val showExtraRegistryChrome = direction == ModuleManagementDirection.EXTRA_REGISTRIES
    // The selection flag is ignored on every page except EXTRA_REGISTRIES.
    val extraSelectionMode = showExtraRegistryChrome && extraRegistrySelectionMode
    val colors = interfaceStyleColors()
    val selectionChrome = selectionModeChrome(colors)
    // Both colors share this 220 ms spec so the background and the foreground change together.
    val colorSpec = tween<Color>(durationMillis = 220, easing = FastOutSlowInEasing)
    // Outside selection mode the background fades to transparent, not to a theme color.
    val backgroundColor by animateColorAsState(
        if (extraSelectionMode) selectionChrome.background else Color.Transparent,
        colorSpec,
        label = "extraRegistrySelectionBg",
    )
    val contentColor by animateColorAsState(
        if (extraSelectionMode) selectionChrome.foreground else colors.foreground,
        colorSpec,
        label = "extraRegistrySelectionFg",
    )
    // Built from the animated values, so anything reading LocalSelectionModeChrome sees the
    // in-between colors during the transition, not only the end states.
    val animatedChrome = SelectionModeChrome(backgroundColor, contentColor)
    // While extra registries are being selected, the back action leaves the selection instead.
    val leadingBack = if (extraSelectionMode) onExitExtraRegistrySelection else onBack

    CompositionLocalProvider(LocalSelectionModeChrome provides animatedChrome) {
        ModuleManagementTitleContent(
            onBack = leadingBack,
            backgroundColor = backgroundColor,
            extraSelectionMode = extraSelectionMode,
            title = title,
            registryRefreshControl = registryRefreshControl,
            onRegistryRefresh = onRegistryRefresh,
            onRegistryRefreshError = onRegistryRefreshError,
            showModulesMenus = showModulesMenus,
            clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
            availabilityFilter = availabilityFilter,
            addedUpdatedOnly = addedUpdatedOnly,
            availableOnly = availableOnly,
            fromExtraRegistriesOnly = fromExtraRegistriesOnly,
            onUpdateModulesList = onUpdateModulesList,
            onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
            onClearAllUpdateHighlights = onClearAllUpdateHighlights,
            onAvailabilityFilterSelected = onAvailabilityFilterSelected,
            onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
            onToggleAvailableOnly = onToggleAvailableOnly,
            onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
            showExtraRegistryChrome = showExtraRegistryChrome,
            extraRegistriesRefreshing = extraRegistriesRefreshing,
            extraRegistrySelectionCount = extraRegistrySelectionCount,
            onDeleteSelectedExtraRegistries = onDeleteSelectedExtraRegistries,
            onAddExtraRegistry = onAddExtraRegistry,
            restartAvailable = restartAvailable,
            onRestartApp = onRestartApp,
            onDismiss = onDismiss,
            contentColor = contentColor,
        )
    }
}
