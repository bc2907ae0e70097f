package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.DpSize
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.composite.CompositeBibleModulesHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_loading
import ua.fenvovan.mp.shared.generated.resources.module_management_registry_downloading

private const val UPDATE_MODULES_LIST_UNLOCK_HOLD_MS = 10_000L
private const val COPYRIGHT_MODULE_PLACEHOLDER = ""
private const val COPYRIGHT_LICENSE_PLACEHOLDER = ""

/**
 * Task-dialog host for module management, wiring [state] and [onEvent].
 */
@Composable
fun ModuleManagementScreen(
    hostSize: DpSize,
    state: ModuleManagementState,
    profilePrefs: ProfilePrefs,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    dependencies: ModuleManagementDependencies? = null,
    onProfilePrefsChanged: ((ProfilePrefs) -> Unit) = remember { {} },
) {
    val displayLanguageCode = Locale.current.toLanguageTag()
    if (state.direction == ModuleManagementDirection.COMPOSITE_BIBLE && dependencies != null) {
        val navigateBack = remember(onEvent) { { onEvent(ModuleManagementUiEvent.NavigateBack) } }
        val requestDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.RequestDismiss) } }
        CompositeBibleModulesHost(
            dependencies = dependencies,
            dialogHostSize = hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onNavigateBackToMainMenu = navigateBack,
            onRequestDismiss = requestDismiss,
        )
        if (state.restartPromptVisible && (state.restartPending || state.pendingRestartOperations)) {
            ModuleRestartPrompt(state = state, onEvent = onEvent)
        }
        return
    }

    val loadingTextResource: StringResource = if (state.direction == ModuleManagementDirection.MODULES) {
        Res.string.module_management_registry_downloading
    } else {
        Res.string.module_management_loading
    }
    // No back navigation while no direction is chosen yet
    val onNavigateBack: (() -> Unit)? = when (state.direction) {
        null -> null
        ModuleManagementDirection.MODULES,
        ModuleManagementDirection.COMPOSITE_BIBLE,
        ModuleManagementDirection.EXTRA_REGISTRIES ->
            remember(onEvent) { { onEvent(ModuleManagementUiEvent.NavigateBack) } }
    }
    val onRequestDismiss = remember(state, onEvent) {
        {
            val inExtraSelection = state.direction == ModuleManagementDirection.EXTRA_REGISTRIES &&
                state.extraRegistrySelectionMode
            if (inExtraSelection) {
                onEvent(ModuleManagementUiEvent.ExitExtraRegistrySelection)
            } else {
                onEvent(ModuleManagementUiEvent.RequestDismiss)
            }
        }
    }

    TaskDialog(
        dialogHostSize = hostSize,
        onDismissRequest = onRequestDismiss,
        dialogElevation = UiDimensions.dialogElevation,
    ) {
        when (state.direction) {
            ModuleManagementDirection.MODULES -> ModulesTabContent(
                state = state,
                onBack = onNavigateBack,
                onEvent = onEvent,
                onRequestDismiss = onRequestDismiss,
                loadingText = loadingTextResource,
                displayLanguageCode = displayLanguageCode,
                languageDisplayNameProvider = languageDisplayNameProvider,
            )
            ModuleManagementDirection.COMPOSITE_BIBLE -> Unit
            ModuleManagementDirection.EXTRA_REGISTRIES -> ExtraModuleRegistriesContent(
                state = state,
                displayLanguageCode = displayLanguageCode,
                languageDisplayNameProvider = languageDisplayNameProvider,
                onBack = onNavigateBack,
                onEvent = onEvent,
                onRequestDismiss = onRequestDismiss,
            )
            null -> DirectionSelectionContent(onEvent = onEvent)
        }
    }

    if (state.restartPromptVisible && (state.restartPending || state.pendingRestartOperations)) {
        ModuleRestartPrompt(state = state, onEvent = onEvent)
    }

    state.bundleOperationConfirmation?.let { confirmation ->
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmBundleOperation) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissBundleOperationConfirmation) } }
        BundleOperationConfirmationDialog(confirmation, onConfirm, onDismiss)
    }

    state.bundleExtraFilesConfirmation?.let { confirmation ->
        val onConfirmAll = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmBundleExtraFilesAll) } }
        val onConfirmUnmodified = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmBundleExtraFilesUnmodified) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissBundleConfirmation) } }
        BundleExtraFilesModifiedDialog(confirmation, onConfirmAll, onConfirmUnmodified, onDismiss)
    }

    state.bundleStillUsedConfirmation?.let { confirmation ->
        val onDelete = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmStillUsedDelete) } }
        val onKeep = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmStillUsedKeep) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissStillUsedConfirmation) } }
        BundleStillUsedFilesDialog(confirmation, onDelete, onKeep, onDismiss)
    }

    state.additionalModuleDeletionConfirmation?.let { item ->
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmAdditionalModuleDeletion) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissAdditionalModuleDeletion) } }
        AdditionalModuleDeletionDialog(item, onConfirm, onDismiss)
    }

    state.dependencyInstallConfirmation?.let { confirmation ->
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmDependencyInstall) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissDependencyInstallConfirmation) } }
        DependencyInstallConfirmationDialog(confirmation, onConfirm, onDismiss)
    }

    state.hiddenModuleDownloadProhibition?.let { prohibition ->
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissHiddenModuleDownloadProhibition) } }
        HiddenModuleDownloadProhibitionDialog(prohibition, onDismiss)
    }

    if (state.clearAllUpdateHighlightsConfirmationVisible) {
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmClearAllUpdateHighlights) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissClearAllUpdateHighlights) } }
        ClearAllUpdateHighlightsDialog(onConfirm, onDismiss)
    }

    if (state.extraRegistryAddDialogVisible) {
        val onThisDeviceUrlChanged = remember(onEvent) {
            { url: String -> onEvent(ModuleManagementUiEvent.ExtraRegistryAddUrlChanged(url)) }
        }
        val onCheck = remember(onEvent) { { onEvent(ModuleManagementUiEvent.CheckExtraRegistryUrl) } }
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmAddExtraRegistry) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissExtraRegistryAddDialog) } }
        ExtraRegistryAddDialog(
            url = state.extraRegistryAddUrl,
            checking = state.extraRegistryAddChecking,
            preview = state.extraRegistryAddPreview,
            error = state.extraRegistryAddError,
            onUrlChanged = onThisDeviceUrlChanged,
            onCheck = onCheck,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
    state.extraRegistryDetails?.let { registry ->
        val onThisDeviceUrlChanged = remember(onEvent) {
            { url: String -> onEvent(ModuleManagementUiEvent.ExtraRegistrySourceUrlChanged(url)) }
        }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissExtraRegistryDetails) } }
        ExtraRegistryDetailsDialog(
            registry = registry,
            displayLanguageCode = displayLanguageCode,
            languageDisplayNameProvider = languageDisplayNameProvider,
            onUrlChanged = onThisDeviceUrlChanged,
            onDismiss = onDismiss,
        )
    }
    state.extraRegistryPendingDeleteFileNames?.let { names ->
        val registries = state.extraRegistries.filter { it.fileName in names }
        if (registries.isNotEmpty()) {
            val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmDeleteExtraRegistry) } }
            val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissDeleteExtraRegistry) } }
            ExtraRegistryDeleteConfirmDialog(registries, onConfirm, onDismiss)
        }
    }
    val explicitError = state.moduleRegistryExplicitRefreshError
    if (state.moduleRegistryExplicitRefreshErrorDialogVisible && explicitError != null) {
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissRegistryRefreshError) } }
        RegistryRefreshErrorDialog(explicitError, onDismiss)
    }
}
