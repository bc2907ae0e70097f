/*
 * Shows a picker of dictionary or lexicon modules and reports the chosen module's abbreviation
 * with the window kind it should open in. Module data and the loading flag come from the view
 * model's state, which is collected here and handed to the shared ModuleSelectionHost. The view
 * model is opened for the current window kind when the host enters composition and closed when it
 * leaves. When the caller supplies no download callback, the view model's download handler and its
 * module-management dialog take over.
 */
package ua.fenvovan.mp.feature.dictionary.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.BibleModuleSelectionDependencies
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.feature.module.ModuleManagementHost
import ua.fenvovan.mp.feature.module.selection.ModuleSelectionHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_default_set_name
import ua.fenvovan.mp.shared.generated.resources.module_selection_dictionary_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_dictionary_window_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_lexicon_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_loading

/**
 * Dictionary or lexicon module selection dialog driven by [DictionaryModuleSelectionViewModel].
 *
 * @param viewModel navigation flow state and effect commands.
 * @param showAllFaces shows one picker for dictionary and lexicon modules; modules present in the
 * state's strong lexicon abbreviations resolve to LEXICON after selection.
 * @param onDownloadMoreModules Optional download flow. When omitted, this host falls back to the
 * view model and its module-management dialog.
 */
@Composable
fun DictionaryModuleSelectionHost(
    dependencies: BibleModuleSelectionDependencies,
    viewModel: DictionaryModuleSelectionViewModel,
    hostSize: IntSize,
    windowKind: DictionaryWindowKind,
    selectedAbbreviation: String,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onModuleSelected: (String, DictionaryWindowKind) -> Unit,
    onDismiss: () -> Unit,
    onDownloadMoreModules: (() -> Unit)? = null,
    showAllFaces: Boolean = false,
) {
    val state by viewModel.state.collectAsState()
    // The text is passed only while loading; otherwise null, so when state.loading is false the
    // picker receives no loading message.
    val loadingMessage = stringResource(Res.string.module_selection_loading).let { if (state.loading) it else null }
    val defaultSetName = stringResource(Res.string.module_selection_default_set_name)
    // Gives a BCP 47 tag of the current locale, such as "uk-UA", for the picker's display-language
    // handling.
    val displayLanguageCode = Locale.current.toLanguageTag()
    // The combined title wins over the per-kind titles whenever showAllFaces is set, whatever
    // windowKind is.
    val title = if (showAllFaces) {
        stringResource(Res.string.module_selection_dictionary_window_dialog_title)
    } else {
        stringResource(
            when (windowKind) {
                DictionaryWindowKind.DICTIONARY -> Res.string.module_selection_dictionary_dialog_title
                DictionaryWindowKind.LEXICON -> Res.string.module_selection_lexicon_dialog_title
            }
        )
    }
    // Keyed on all three inputs, so changing windowKind from DICTIONARY to LEXICON calls open
    // again without closing first.
    LaunchedEffect(viewModel, windowKind, showAllFaces) {
        viewModel.open(windowKind, showAllFaces)
    }
    // Keyed on Unit, so close runs once, when the host leaves composition, not when the open
    // effect re-runs.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.close()
        }
    }
    // The kind is DICTIONARY even for lexicon windows; strong lexicon abbreviations are passed as
    // marked modules instead. A selection reports the module first and then dismisses.
    ModuleSelectionHost(
        dependencies = dependencies.moduleSelection,
        title = title,
        hostSize = hostSize,
        kind = ModuleKind.DICTIONARY,
        modules = state.modules,
        markedAbbreviations = state.strongLexiconAbbreviations,
        showDownloadMoreModules = true,
        selectedAbbreviation = selectedAbbreviation,
        profilePrefs = profilePrefs,
        loadingMessage = loadingMessage,
        displayLanguageCode = displayLanguageCode,
        defaultSetName = defaultSetName,
        onProfilePrefsChanged = onProfilePrefsChanged,
        onModuleSelected = { module: InstalledModule ->
            val resolvedWindowKind = if (showAllFaces) {
                // This reads the latest collected state at tap time; for example, if "ABC" is in
                // strongLexiconAbbreviations, choosing it opens as LEXICON, and any other module
                // opens as DICTIONARY.
                if (module.abbreviation in state.strongLexiconAbbreviations) {
                    DictionaryWindowKind.LEXICON
                } else {
                    DictionaryWindowKind.DICTIONARY
                }
            } else {
                windowKind
            }
            onModuleSelected(module.abbreviation, resolvedWindowKind)
            onDismiss()
        },
        onDownloadMoreModules = onDownloadMoreModules ?: viewModel::onDownloadMoreModules,
        onDismiss = onDismiss,
    )
    // The internal management dialog appears only on the fallback path; its dismissal goes back to
    // the view model so it can clear showModuleManagementDialog.
    if (onDownloadMoreModules == null && state.showModuleManagementDialog) {
        ModuleManagementHost(
            dependencies = dependencies.moduleManagement,
            hostSize = hostSize,
            initialDirection = ModuleManagementDirection.MODULES,
            focusModuleKind = ModuleKind.DICTIONARY,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = viewModel::onModuleManagementDismissed,
        )
    }
}
