package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_restart_reason
import ua.fenvovan.mp.shared.generated.resources.settings_switcher_cancel_action

/**
 * Draws the module management task dialog from an immutable state snapshot. Every user action goes
 * out through onEvent rather than changing state here.
 */
@Composable
fun ModuleManagementScreen(
    hostSize: DpSize,
    state: ModuleManagementState,
    profilePrefs: ProfilePrefs,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    dependencies: ModuleManagementDependencies,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit = {},
) {
    val resources = interfaceStyleResources()
    val colors = interfaceStyleColors()
    val onNavigateBack: () -> Unit = { onEvent(ModuleManagementUiEvent.NavigateBack) }
    val onRequestDismiss: () -> Unit = { onEvent(ModuleManagementUiEvent.RequestDismiss) }
    // The interface language code is passed down so language names are shown in the UI language.
    val displayLanguageCode = profilePrefs.interfaceLanguageCode
    // Keyed on state.confirmation, so any local prompt is reset to null whenever the confirmation
    // appears, changes or clears.
    var modalPrompt by remember(state.confirmation) {
        mutableStateOf<ModuleManagementModalPrompt?>(null)
    }
    // The intent counts as active while any overlay is up: a local prompt, a confirmation or the
    // add-registry dialog. It decides what an outside dismiss of the task dialog means.
    val dialogIntent = moduleManagementDialogIntent(
        direction = state.direction,
        active = modalPrompt != null || state.confirmation != null || state.extraRegistryAddDialogVisible,
        restartAvailable = state.restartAvailable,
    )
    // Only the loading text is used. The item key just signals whether grouped items exist. Keying
    // on state.loading as well recomputes it whenever loading toggles.
    val (_, loadingTextResource) = remember(state.groupedItems, state.loading) {
        val key = moduleManagementItemBackingKey(state.groupedItems)
        key to moduleManagementLoadingTextResource(hasItems = key != null)
    }

    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = {
            if (dialogIntent == DialogIntent.Back) {
                onNavigateBack()
            } else {
                onRequestDismiss()
            }
        },
    ) {
        ModuleManagementScreenContent(state, onNavigateBack, onEvent, onRequestDismiss, loadingTextResource, displayLanguageCode, languageDisplayNameProvider)
        // The download-language prompt takes precedence, so at most one of it and
        // state.modalPrompt() is shown. The pendingOperations expression must match the one passed
        // to the modules step.
        if (state.downloadLanguageSelectionDialogVisible(
                pendingOperations = state.languageModulesPending || state.listRebuildPending,
            )
        ) {
            ModuleManagementModalPrompt(
                prompt = state.downloadLanguageSelectionPrompt(),
                onEvent = onEvent,
            )
        } else {
            state.modalPrompt()?.let { prompt ->
                ModuleManagementModalPrompt(prompt, onEvent)
            }
        }
        // A delete-registry hint gets its own dialog with a copy-details action. Every other
        // confirmation uses the generic alert below.
        state.confirmation?.let { confirmation ->
            if (confirmation is ModuleManagementConfirmation.DeleteExtraRegistryHint) {
                ModuleManagementDeleteRegistryHintDialog(
                    confirmation = confirmation,
                    onCopyDetails = { text -> onEvent(ModuleManagementUiEvent.CopyExtraRegistryDetails(text)) },
                )
            } else {
                // Only the title depends on the kind: Delete uses the delete wording and every
                // other kind uses the replace wording. The confirm button text comes from
                // buttonTitle either way.
                val title = if (confirmation.kind == ModuleManagementConfirmationKind.Delete) {
                    confirmation.buttonTitle.deleteActionResource()
                } else {
                    confirmation.buttonTitle.replaceActionResource()
                }
                // An outside dismiss and the Cancel button both send DismissConfirmation, so the
                // state handles a single cancel path.
                resources.alertDialog(
                    open = true,
                    title = stringResource(title),
                    onDismiss = { onEvent(ModuleManagementUiEvent.DismissConfirmation) },
                    confirmAction = {
                        Text(stringResource(confirmation.buttonTitle.actionTitleResource()))
                    },
                    onConfirm = { onEvent(ModuleManagementUiEvent.ConfirmConfirmation) },
                    dismissAction = {
                        Text(stringResource(Res.string.settings_switcher_cancel_action))
                    },
                    onDismissAction = { onEvent(ModuleManagementUiEvent.DismissConfirmation) },
                ) {
                    Text(
                        text = confirmation.message,
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // While this is visible, dialogIntent is active as well.
        if (state.extraRegistryAddDialogVisible) {
            ModuleManagementExtraRegistryAddDialog(
                draft = state.extraRegistryAddDraft,
                error = state.extraRegistryAddError,
                onUrlChanged = { onEvent(ModuleManagementUiEvent.ExtraRegistryAddUrlChanged(it)) },
                onEvent = onEvent,
            )
        }
    }
}

/**
 * This is a ColumnScope extension so the step area below can take weight inside the task dialog's
 * column.
 */
@Composable
private fun ColumnScope.ModuleManagementScreenContent(
    state: ModuleManagementState,
    onNavigateBack: () -> Unit,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    onRequestDismiss: () -> Unit,
    loadingTextResource: StringResource,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ModuleManagementTitle(
            direction = state.direction,
            hiddenDownloadIndicatorLetter = state.hiddenDownloadAccess.indicatorLetter,
            onBack = onNavigateBack,
            onClose = onRequestDismiss,
            registryRefreshControl = state.registryRefreshControl,
            onApplyPendingModuleRegistry = { onEvent(ModuleManagementUiEvent.ApplyPendingModuleRegistry) },
            onRetryRegistryRefresh = { onEvent(ModuleManagementUiEvent.ShowRegistryRefreshError) },
            restartAvailable = state.restartAvailable,
            onRestartApp = { onEvent(ModuleManagementUiEvent.RestartApp) },
            onRefreshRegistry = { onEvent(ModuleManagementUiEvent.ForceRegistryRefresh) },
            onHiddenDownloadAccess = { onEvent(ModuleManagementUiEvent.UnlockHiddenDownloadAccess) },
            onClearUpdateHighlights = { onEvent(ModuleManagementUiEvent.ClearAllUpdateHighlights) },
            clearUpdateHighlightsAvailable = state.items.any { item -> item.updateAvailable },
            availabilityFilter = state.availabilityFilter,
            addedUpdatedOnly = state.addedUpdatedOnly,
            availableOnly = state.availableOnly,
            fromExtraRegistriesOnly = state.fromExtraRegistriesOnly,
            onAvailabilityFilterChanged = { filter ->
                onEvent(ModuleManagementUiEvent.AvailabilityFilterChanged(filter))
            },
            onToggleAddedUpdatedOnly = { onEvent(ModuleManagementUiEvent.ToggleAddedUpdatedOnly) },
            onToggleAvailableOnly = { onEvent(ModuleManagementUiEvent.ToggleAvailableOnly) },
            onToggleFromExtraRegistriesOnly = { onEvent(ModuleManagementUiEvent.ToggleFromExtraRegistriesOnly) },
            onExtraRegistryAdd = { onEvent(ModuleManagementUiEvent.ShowExtraRegistryAddDialog) },
            extraRegistrySelectionMode = state.extraRegistrySelectionMode,
            selectedExtraRegistryCount = state.extraRegistrySelectedFileNames.size,
            extraRegistriesLoading = state.extraRegistriesLoading || state.extraRegistriesRefreshing,
            onExtraRegistrySelectionClose = { onEvent(ModuleManagementUiEvent.ExitExtraRegistrySelection) },
            onExtraRegistrySelectedDelete = { onEvent(ModuleManagementUiEvent.RequestDeleteSelectedExtraRegistries) },
        )
        // The restart notice shows when a restart is pending or when finished operations still
        // need one to take effect.
        if (state.restartPending || state.pendingRestartOperations) {
            val restartReason = stringResource(Res.string.module_management_restart_reason)
            Text(
                text = restartReason,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogHorizontalPadding())
                    .padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = UiDimensions.spaceMd,
                    ),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // weight(1f) gives the step all height left after the title and the optional restart
        // notice.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            when (val activeDirection = state.direction) {
                // No direction chosen yet: let the user pick one first.
                null -> ModuleManagementDirectionStep(
                    onDirectionSelected = { direction -> onEvent(ModuleManagementUiEvent.DirectionSelected(direction)) },
                )
                // For downloads, contentLoading is always true and progress is never
                // indeterminate. Progress is driven by moduleRegistryRefreshFraction instead.
                ModuleManagementDirection.DownloadRemoteModules -> ModuleManagementModulesStep(
                    direction = activeDirection,
                    loading = state.loading,
                    pendingOperations = state.languageModulesPending || state.listRebuildPending,
                    contentLoading = true,
                    registryLoadingMode = state.registryLoadingMode,
                    loadingTextResource = loadingTextResource,
                    registryRefreshFraction = state.moduleRegistryRefreshFraction,
                    registryRefreshIndeterminate = false,
                    errorMessage = state.errorMessage,
                    languages = state.languages,
                    selectedLanguage = state.selectedLanguage,
                    languageSelectionPending = state.downloadLanguageSelectionPending,
                    items = state.groupedItems,
                    selectedItemKey = state.selectedItemKey,
                    selectedBundleContents = state.selectedBundleContents,
                    activeOperations = state.activeOperations,
                    focusedModuleKind = state.focusModuleKind,
                    displayLanguageCode = displayLanguageCode,
                    languageDisplayNameProvider = languageDisplayNameProvider,
                    onLanguageSelected = { language -> onEvent(ModuleManagementUiEvent.LanguageSelected(language)) },
                    itemQuery = state.itemQuery,
                    onItemQueryChanged = { query -> onEvent(ModuleManagementUiEvent.ItemQueryChanged(query)) },
                    onSelectionChanged = { selection -> onEvent(ModuleManagementUiEvent.SelectionChanged(selection)) },
                    onDownloadItemClick = { item -> onEvent(ModuleManagementUiEvent.DownloadItemClicked(item)) },
                    onDownloadItemOperation = { item, kind ->
                        onEvent(
                            ModuleManagementUiEvent.DownloadItemOperationRequested(
                                item = item,
                                operation = kind,
                            ),
                        )
                    },
                    onCancelOperation = { onEvent(ModuleManagementUiEvent.CancelActiveOperation) },
                    onDownloadItemHint = { item -> onEvent(ModuleManagementUiEvent.DownloadItemHintRequested(item)) },
                    onDownloadItemContextAction = { item ->
                        onEvent(ModuleManagementUiEvent.DownloadItemContextActionRequested(item))
                    },
                    onDownloadItemTap = { item -> onEvent(ModuleManagementUiEvent.DownloadItemTapped(item)) },
                    moduleShare = state.moduleShare,
                    onModuleShare = if (state.moduleShareAvailable) {
                        { item -> onEvent(ModuleManagementUiEvent.ShareModule(item)) }
                    } else {
                        null
                    },
                )
                ModuleManagementDirection.UploadLocalModules -> Unit
                ModuleManagementDirection.RegistryManagement -> ExtraModuleRegistriesStep(
                    registries = state.extraRegistries,
                    selectionMode = state.extraRegistrySelectionMode,
                    selectedFileNames = state.extraRegistrySelectedFileNames,
                    error = state.extraRegistriesError,
                    onRegistryClick = { registry ->
                        onEvent(ModuleManagementUiEvent.ExtraRegistryClicked(registry))
                    },
                    onRegistryToggle = { registry ->
                        onEvent(ModuleManagementUiEvent.ExtraRegistryToggled(registry))
                    },
                    onRegistryDelete = { registry ->
                        onEvent(ModuleManagementUiEvent.DeleteExtraRegistryRequested(registry))
                    },
                )
            }
        }
    }
}
