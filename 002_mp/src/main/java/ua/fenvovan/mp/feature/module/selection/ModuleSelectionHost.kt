/*
 * Runs one module-selection session in Compose. It builds a ViewModel from the given dependencies
 * and sends it snapshots of the caller's inputs as events. It turns the commands the ViewModel
 * emits into the caller's callbacks, and draws either the visibility-edit dialog or the selection
 * screen from the ViewModel's state. Inputs reach the ViewModel only through events and results
 * leave only through its command stream, so the caller never reads the ViewModel's state directly.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.ModuleSelectionFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_hide_dialog_title

/**
 * Composition boundary for one module-selection launch.
 *
 * Owns the launcher-scoped ViewModel and table state, the LaunchedEffect
 * dispatch (Open / ModulesChanged / ProfilePrefsChanged) and the
 * DisposableEffect that sends Close. When [ModuleSelectionState.hiddenModuleEditDraft]
 * is non-null it routes to the shared languages-dialog content host instead of
 * the list and pipes Apply / Cancel events back to the VM.
 */
@Composable
internal fun ModuleSelectionHost(
    dependencies: ModuleSelectionFeatureDependencies,
    title: String,
    hostSize: IntSize,
    kind: ModuleKind,
    modules: List<InstalledModule>,
    markedAbbreviations: Set<String> = emptySet(),
    alwaysShowMarkColumn: Boolean = false,
    selectedAbbreviation: String,
    profilePrefs: ProfilePrefs,
    loadingMessage: String?,
    showDownloadMoreModules: Boolean,
    displayLanguageCode: String,
    defaultSetName: String,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onModuleSelected: (InstalledModule) -> Unit,
    onDownloadMoreModules: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies: a new dependencies object creates a new ViewModel. That restarts
    // every effect keyed on the ViewModel and sends Close to the old instance.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val uiState by viewModel.state.collectAsState()
    // Not keyed, so the table state outlives a ViewModel replacement and any input change, for as
    // long as the host stays in composition.
    val tableState = remember { ModuleSelectionTableState() }

    // The keys leave out modules, profilePrefs and loadingMessage, so a change to only those does
    // not re-send Open. Those values are read when Open fires, and the two narrower effects below
    // keep them current afterwards.
    LaunchedEffect(
        viewModel,
        title,
        kind,
        selectedAbbreviation,
        showDownloadMoreModules,
        displayLanguageCode,
        defaultSetName,
        alwaysShowMarkColumn,
        markedAbbreviations,
    ) {
        viewModel.onEvent(
            ModuleSelectionUiEvent.Open(
                title = title,
                kind = kind,
                modules = modules,
                selectedAbbreviation = selectedAbbreviation,
                profilePrefs = profilePrefs,
                loadingMessage = loadingMessage,
                showDownloadMoreModules = showDownloadMoreModules,
                displayLanguageCode = displayLanguageCode,
                defaultSetName = defaultSetName,
                markedAbbreviations = markedAbbreviations,
                alwaysShowMarkColumn = alwaysShowMarkColumn,
            ),
        )
    }
    // Runs on first composition along with Open, and again only when profilePrefs stops being
    // equal to its previous value.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(ModuleSelectionUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // Also runs on first composition, so the ViewModel receives the current modules and loading
    // message right next to Open.
    LaunchedEffect(modules, loadingMessage) {
        viewModel.onEvent(
            ModuleSelectionUiEvent.ModulesChanged(
                modules = modules,
                loadingMessage = loadingMessage,
            ),
        )
    }
    LaunchedEffect(viewModel) {
        // This collector lives as long as the ViewModel and keeps the callbacks captured when it
        // launched. Passing new callback instances later does not restart it.
        viewModel.commands.collect { command ->
            when (command) {
                is ModuleSelectionUiCommand.PersistProfilePrefs -> {
                    onProfilePrefsChanged(command.content)
                }
                is ModuleSelectionUiCommand.ModuleSelected -> {
                    onModuleSelected(command.module)
                }
                is ModuleSelectionUiCommand.OpenModuleManagement -> {
                    onDownloadMoreModules()
                }
                is ModuleSelectionUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Keyed on the VM, so Close is sent to each VM instance when it is replaced or the host leaves
    // composition, not when other inputs change.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(ModuleSelectionUiEvent.Close) }
    }

    // The draft is the set of abbreviations the dialog starts as excluded. Any non-null value,
    // even an empty set, switches to the dialog.
    val hiddenModuleDialogDraft = uiState.hiddenModuleEditDraft
    if (hiddenModuleDialogDraft != null) {
        val dialogTitle = stringResource(Res.string.module_selection_show_hide_dialog_title)
        // Loading is shown whenever the ViewModel holds a loading message. On confirm, the
        // excluded list is turned into a set, so duplicate abbreviations collapse into one.
        ModulesSelectionByLanguageHost(
            dependencies = dependencies.modulesSelectionByLanguage,
            hostSize = hostSize,
            title = dialogTitle,
            modules = uiState.modules,
            displayLanguageCode = uiState.displayLanguageCode,
            initiallyExcludedAbbreviations = hiddenModuleDialogDraft,
            loading = uiState.loadingMessage != null,
            onConfirm = { excluded ->
                viewModel.onEvent(ModuleSelectionUiEvent.ApplyVisibilityEdit(excluded.toSet()))
            },
            onCancel = {
                viewModel.onEvent(ModuleSelectionUiEvent.CancelVisibilityEdit)
            },
        )
        // Returning early keeps the selection screen out of composition while the dialog is open.
        // The table state above is still remembered for when the screen returns.
        return
    }

    // Remembered per ViewModel, so the screen gets the same function reference on each
    // recomposition instead of a new bound reference.
    val onUiEvent = remember(viewModel) { viewModel::onEvent }
    ModuleSelectionScreen(
        hostSize = hostSize,
        state = uiState,
        tableState = tableState,
        languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
        onEvent = onUiEvent,
        onDismiss = onDismiss,
    )
}
