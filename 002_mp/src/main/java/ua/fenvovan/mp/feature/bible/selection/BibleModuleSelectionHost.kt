/*
 * Wraps the generic ModuleSelectionHost with a view model taken from the dependencies: the view
 * model is opened for the requested kind on launch and closed when the host leaves composition.
 * Its state flows in as the module list, the loading flag and the module-management flag. When the
 * caller gives no download handler, the download action goes to the view model, and its state then
 * decides whether ModuleManagementHost is shown.
 */
package ua.fenvovan.mp.feature.bible.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.BibleModuleSelectionDependencies
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.feature.module.ModuleManagementHost
import ua.fenvovan.mp.feature.module.selection.ModuleSelectionHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_bible_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_default_set_name
import ua.fenvovan.mp.shared.generated.resources.module_selection_loading

/**
 * Bible-module picker dialog. Lists the installed modules of [kind]; picking one reports its
 * abbreviation and dismisses the dialog.
 *
 * When the caller supplies no [onDownloadMoreModules] handler, the view model handles the
 * "download more modules" action and the module management dialog is shown on request.
 */
@Composable
public fun BibleModuleSelectionHost(
    dependencies: BibleModuleSelectionDependencies,
    hostSize: IntSize,
    selectedAbbreviation: String,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onModuleSelected: (String) -> Unit,
    onDismiss: () -> Unit,
    onDownloadMoreModules: (() -> Unit)? = null,
    /** Which module kind to list. Defaults to Bible modules. */
    kind: ModuleKind = ModuleKind.BIBLE,
    /** Dialog title. Defaults to the Bible module selection title. */
    title: String = stringResource(Res.string.module_selection_bible_dialog_title),
) {
    // Keyed on dependencies, so recompositions reuse one view model and only a new dependencies
    // instance builds another.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // The string is resolved on every composition, but takeIf turns it into null unless
    // state.loading is true, so the selection host gets a message only while loading.
    val loadingMessage = stringResource(Res.string.module_selection_loading).takeIf { state.loading }
    val defaultSetName = stringResource(Res.string.module_selection_default_set_name)
    // A BCP 47 tag such as "uk-UA", taken from the current locale.
    val displayLanguageCode = Locale.current.toLanguageTag()
    // Restarts when kind or the view model changes, cancelling the earlier run, so a new kind
    // reopens the list.
    LaunchedEffect(viewModel, kind) { viewModel.open(kind) }
    // Keyed on Unit, so close runs once, when this host leaves composition, and not on a change of
    // kind.
    DisposableEffect(Unit) { onDispose(viewModel::close) }
    ModuleSelectionHost(
        dependencies = dependencies.moduleSelection,
        title = title,
        hostSize = hostSize,
        kind = kind,
        modules = state.modules,
        selectedAbbreviation = selectedAbbreviation,
        profilePrefs = profilePrefs,
        loadingMessage = loadingMessage,
        showDownloadMoreModules = true,
        displayLanguageCode = displayLanguageCode,
        defaultSetName = defaultSetName,
        onProfilePrefsChanged = onProfilePrefsChanged,
        onModuleSelected = { module ->
            onModuleSelected(module.abbreviation)
            onDismiss()
        },
        onDownloadMoreModules = onDownloadMoreModules ?: viewModel::onDownloadMoreModules,
        onDismiss = onDismiss,
    )
    // A caller-supplied handler means the view model never receives the download action, so the
    // management dialog appears only in the fallback case.
    if (onDownloadMoreModules == null && state.showModuleManagementDialog) {
        // Dismissal is reported to the view model, not to onDismiss, so closing management leaves
        // the picker open.
        ModuleManagementHost(
            dependencies = dependencies.moduleManagement,
            hostSize = hostSize,
            initialDirection = ModuleManagementDirection.MODULES,
            focusModuleKind = kind,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = viewModel::onModuleManagementDismissed,
        )
    }
}
