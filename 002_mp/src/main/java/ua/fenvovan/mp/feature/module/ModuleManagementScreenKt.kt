/*
 * Shows the module management task dialog and the confirmation dialogs layered over it, all driven
 * by one ModuleManagementState and reporting every user action as a ModuleManagementUiEvent
 * through onEvent. The composite Bible direction hands the whole screen to its own host and
 * returns early. Other directions render inside TaskDialog, with content chosen by
 * state.direction. After the content, each nullable payload or visibility flag in state decides
 * whether its dialog is composed, so dialogs open and close only as state changes. Callbacks are
 * remembered against onEvent so they keep their identity across recompositions, and a few private
 * wrappers forward positional arguments to the row, actions, update-info and progress composables.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.common.ui.style.windowUnderTitleMarginDp
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.shared.generated.resources.module_management_clear_module_highlighting_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_module_update_info_title

private const val UPDATE_MODULES_LIST_UNLOCK_HOLD_MS = 10_000L

private const val COPYRIGHT_MODULE_PLACEHOLDER = ""

private const val COPYRIGHT_LICENSE_PLACEHOLDER = ""

/**
 * Task-dialog host for module management, wiring [state] and [onEvent].
 */
@Composable
fun ModuleManagementScreen(
    hostSize: IntSize,
    state: ModuleManagementState,
    profilePrefs: ProfilePrefs,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    dependencies: ModuleManagementDependencies? = null,
    onProfilePrefsChanged: ((ProfilePrefs) -> Unit) = remember { {} },
) {
    // Read from the current locale on every composition and passed to content and dialogs that
    // render language names, for example a tag such as "uk-UA".
    val displayLanguageCode = Locale.current.toLanguageTag()
    // Both conditions are needed: with dependencies null the composite direction falls through to
    // the TaskDialog below, where its branch renders nothing.
    if (state.direction == ModuleManagementDirection.COMPOSITE_BIBLE && dependencies != null) {
        // Keyed on onEvent only, so the same lambda instance is reused until the event sink itself
        // changes, avoiding needless recomposition of the host.
        val navigateBack = remember(onEvent) { { onEvent(ModuleManagementUiEvent.NavigateBack) } }
        val requestDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.RequestDismiss) } }
        CompositeBibleModulesHost(
            dependencies = dependencies,
            hostSize = hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onBack = navigateBack,
            onDismiss = requestDismiss,
        )
        // Repeated here because the early return below skips the prompt at the end of the
        // function. The visible flag alone is not enough: a restart must also be pending or have
        // pending operations. Keep both copies of this condition identical.
        if (state.restartPromptVisible && (state.restartPending || state.pendingRestartOperations)) {
            ModuleRestartPrompt(state = state, onEvent = onEvent)
        }
        // Returning here also skips every confirmation dialog below, so those state fields have no
        // effect while the composite host is shown.
        return
    }

    // Only the modules tab receives this text, so the registry-download wording applies there and
    // the generic loading wording is the fallback.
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
    // Keyed on state as well as onEvent because the lambda reads direction and
    // extraRegistrySelectionMode. Keyed on onEvent alone it would keep acting on stale state.
    // Example: in EXTRA_REGISTRIES with selection mode on, dismissing leaves selection mode
    // instead of closing the dialog.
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

    // The same dismiss lambda is passed to the tab content, so a dismiss from the dialog frame and
    // one from inside the content behave the same way.
    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = onRequestDismiss,
        tonalElevation = UiDimensions.dialogElevation,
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
            // Reached only when dependencies is null, because otherwise the early return above
            // already handled this direction.
            ModuleManagementDirection.COMPOSITE_BIBLE -> Unit
            ModuleManagementDirection.EXTRA_REGISTRIES -> ExtraModuleRegistriesContent(
                state = state,
                displayLanguageCode = displayLanguageCode,
                languageDisplayNameProvider = languageDisplayNameProvider,
                onBack = onNavigateBack,
                onEvent = onEvent,
                onRequestDismiss = onRequestDismiss,
            )
            // With no direction chosen, the picker gets no back or dismiss callbacks of its own;
            // dismiss still works through the dialog frame.
            null -> DirectionSelectionContent(onEvent = onEvent)
        }
    }

    // Composed after the task dialog, under the same two-part condition as the composite branch.
    if (state.restartPromptVisible && (state.restartPending || state.pendingRestartOperations)) {
        ModuleRestartPrompt(state = state, onEvent = onEvent)
    }

    // Each dialog stays composed while its state field is non-null. Its buttons only emit events,
    // so the dialog closes only when the event handling clears that field.
    state.bundleOperationConfirmation?.let { confirmation ->
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmBundleOperation) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissBundleOperationConfirmation) } }
        BundleOperationConfirmationDialog(confirmation, onConfirm, onDismiss)
    }

    // Three outcomes: confirm for all extra files, confirm only for unmodified ones, or dismiss
    // the confirmation.
    state.bundleExtraFilesConfirmation?.let { confirmation ->
        val onConfirmAll = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmBundleExtraFilesAll) } }
        val onConfirmUnmodified = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmBundleExtraFilesUnmodified) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissBundleConfirmation) } }
        BundleExtraFilesModifiedDialog(confirmation, onConfirmAll, onConfirmUnmodified, onDismiss)
    }

    // Delete and keep are separate confirmations; a plain dismiss emits a third, distinct event.
    state.bundleStillUsedConfirmation?.let { confirmation ->
        val onDelete = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmStillUsedDelete) } }
        val onKeep = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmStillUsedKeep) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissStillUsedConfirmation) } }
        BundleStillUsedFilesDialog(confirmation, onDelete, onKeep, onDismiss)
    }

    // The payload is the single item whose deletion is being confirmed, passed straight to the
    // dialog.
    state.additionalModuleDeletionConfirmation?.let { item ->
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmAdditionalModuleDeletion) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissAdditionalModuleDeletion) } }
        AdditionalModuleDeletionDialog(item, onConfirm, onDismiss)
    }

    // Confirm and dismiss map one-to-one onto the dependency-install events.
    state.dependencyInstallConfirmation?.let { confirmation ->
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmDependencyInstall) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissDependencyInstallConfirmation) } }
        DependencyInstallConfirmationDialog(confirmation, onConfirm, onDismiss)
    }

    // Information only: the single button dismisses and there is nothing to confirm.
    state.hiddenModuleDownloadProhibition?.let { prohibition ->
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissHiddenModuleDownloadProhibition) } }
        HiddenModuleDownloadProhibitionDialog(prohibition, onDismiss)
    }

    // Driven by a boolean flag rather than a payload, because clearing all highlights needs no
    // item-specific data.
    if (state.clearAllUpdateHighlightsConfirmationVisible) {
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmClearAllUpdateHighlights) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissClearAllUpdateHighlights) } }
        ClearAllUpdateHighlightsDialog(onConfirm, onDismiss)
    }

    if (state.extraRegistryAddDialogVisible) {
        // Each text change emits the full current URL. The field displays
        // state.extraRegistryAddUrl, so typed text appears only after the handler stores it.
        val onThisDeviceUrlChanged = remember(onEvent) {
            { url: String -> onEvent(ModuleManagementUiEvent.ExtraRegistryAddUrlChanged(url)) }
        }
        val onCheck = remember(onEvent) { { onEvent(ModuleManagementUiEvent.CheckExtraRegistryUrl) } }
        val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmAddExtraRegistry) } }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissExtraRegistryAddDialog) } }
        // Checking, preview and error all come from state, so one dialog covers input, the check
        // in progress, a successful preview and a failed check.
        ExtraRegistryAddDialog(
            url = state.extraRegistryAddUrl,
            checking = state.extraRegistryAddChecking,
            preview = state.extraRegistryAddPreview,
            errorMessage = state.extraRegistryAddError,
            onUrlChange = onThisDeviceUrlChanged,
            onCheck = onCheck,
            onAdd = onConfirm,
            onDismiss = onDismiss,
        )
    }
    // The copy callback forwards the text chosen in the details dialog as a
    // CopyExtraRegistryDetails event.
    state.extraRegistryDetails?.let { registry ->
        val onThisDeviceUrlChanged = remember(onEvent) {
            { text: String -> onEvent(ModuleManagementUiEvent.CopyExtraRegistryDetails(text)) }
        }
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissExtraRegistryDetails) } }
        ExtraRegistryDetailsDialog(
            registry = registry,
            displayLanguageCode = displayLanguageCode,
            languageDisplayNameProvider = languageDisplayNameProvider,
            onCopyContent = onThisDeviceUrlChanged,
            onDismiss = onDismiss,
        )
    }
    // Pending names are matched against the current registries by fileName, and names matching
    // none are dropped. Example: names {a, x} with registries a and b list only a. If nothing
    // matches, no dialog is shown even though the pending field is still non-null.
    state.extraRegistryPendingDeleteFileNames?.let { names ->
        val registries = state.extraRegistries.filter { it.fileName in names }
        if (registries.isNotEmpty()) {
            val onConfirm = remember(onEvent) { { onEvent(ModuleManagementUiEvent.ConfirmDeleteExtraRegistry) } }
            val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissDeleteExtraRegistry) } }
            ExtraRegistryDeleteConfirmDialog(registries, onConfirm, onDismiss)
        }
    }
    // Copied to a local so the null check below smart-casts it to non-null for the dialog call.
    // Both the visibility flag and a present error are required.
    val explicitError = state.moduleRegistryExplicitRefreshError
    if (state.moduleRegistryExplicitRefreshErrorDialogVisible && explicitError != null) {
        val onDismiss = remember(onEvent) { { onEvent(ModuleManagementUiEvent.DismissRegistryRefreshError) } }
        RegistryRefreshErrorDialog(explicitError, onDismiss)
    }
}

/**
 * Forwards every argument, in the same order, to ModuleManagementRow. Keep the parameter order
 * aligned with that signature, because nothing but position links them.
 */
@Composable
private fun moduleManagementRowCall(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    selected: Boolean,
    statusKnown: Boolean,
    operation: ModuleManagementOperation?,
    bundleContents: BundleContentsDetail?,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    query: String,
    onClick: () -> Unit,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShare: ModuleShareStatus?,
    onShareModule: ((ModuleManagementItem) -> Unit)?
) {
    ModuleManagementRow(
        direction,
        item,
        selected,
        statusKnown,
        operation,
        bundleContents,
        displayLanguageCode,
        languageDisplayNameProvider,
        query,
        onClick,
        onStartOperation,
        onCancelActiveOperation,
        onCancelScheduledDeletion,
        onCancelScheduledUpdate,
        onClearUpdateHighlight,
        moduleShare,
        onShareModule
    )
}

/**
 * Same positional forwarding for the actions. Unlike the row wrapper, share state arrives as a
 * Boolean and the share callback is non-null.
 */
@Composable
private fun moduleManagementActionsCall(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    operation: ModuleManagementOperation?,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShareInProgress: Boolean,
    onShareModule: (ModuleManagementItem) -> Unit
) {
    ModuleManagementActions(
        direction,
        item,
        operation,
        onStartOperation,
        onCancelActiveOperation,
        onCancelScheduledDeletion,
        onCancelScheduledUpdate,
        onClearUpdateHighlight,
        moduleShareInProgress,
        onShareModule
    )
}

// Body of the module update info dialog: title row with optional highlight-clearing and close buttons,
// followed by the update message when there is one.
@Composable
internal fun moduleUpdateInfoDialogContent(
    message: String,
    abbreviation: String,
    onClearHighlight: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Start, top and bottom use the window margin helpers, while the end uses the dialog header
    // inset so the trailing buttons keep that spacing from the edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = windowMarginDp(),
                top = windowUnderTitleMarginDp(),
                end = UiDimensions.dialogHeaderEdgeInset,
                bottom = windowMarginDp()
            )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title is formatted with the module abbreviation and weighted to take the
            // remaining width, which pushes the optional buttons to the end of the row.
            StandardDialogTitle(
                stringResource(Res.string.module_management_module_update_info_title, abbreviation),
                Modifier.weight(1f),
                false
            )
            // A null callback hides the highlight-clearing button entirely rather than showing it
            // disabled.
            if (onClearHighlight != null) {
                SquareIconButton(
                    onClearHighlight,
                    FenvoVanIcons.inkHighlighterOff,
                    stringResource(Res.string.module_management_clear_module_highlighting_cd)
                )
            }
            // The close button is always present, so the dialog can be dismissed even without a
            // message or highlight action.
            TaskDialogCloseIconButton(onDismiss)
        }
        // A blank or whitespace-only message skips both the spacer and the text, leaving just the
        // title row.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(UiDimensions.dialogSectionSpacing))
            // The height cap comes before verticalScroll in the chain, so scrolling works within
            // the capped bounds of twenty times spaceXl.
            Text(
                text = message,
                // Long messages scroll inside a capped height
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = UiDimensions.spaceXl * 20)
                    .verticalScroll(rememberScrollState()),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
private fun moduleUpdateInfoDialogCall(
    abbreviation: String,
    updateDate: String,
    updateComments: String?,
    onClearHighlight: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Forwards positionally to ModuleUpdateInfoDialog. updateComments may be null and is passed
    // through unchanged.
    ModuleUpdateInfoDialog(abbreviation, updateDate, updateComments, onClearHighlight, onDismiss)
}

@Composable
private fun moduleManagementProgressCall(operation: ModuleManagementOperation) {
    // Forwards the operation unchanged to ModuleManagementProgress.
    ModuleManagementProgress(operation)
}

/**
 * Writes into the receiver passed in, so callers can use it from inside a semantics block.
 */
internal fun moduleManagementStatusIconsSemantics(
    contentDescription: String?,
    semantics: SemanticsPropertyReceiver
) {
    // A null description leaves the semantics untouched rather than setting an empty description.
    contentDescription?.let { semantics.contentDescription = it }
}
