/*
 * Hosts the Bible comparison module-set dialog and connects its view model to Compose. Profile
 * prefs and purpose go in as Open and ProfilePrefsChanged events. The view model answers through a
 * command stream, and this host maps each command onto one of the caller's callbacks. The view
 * model's state picks the UI: the nested language-grouped module picker during ADD_MODULES when an
 * editor draft exists, and the set screen otherwise. Close is sent when the host leaves
 * composition or the view model instance changes.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.BibleModuleSetForComparisonFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_add_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_default_set_name

@Composable
fun BibleModuleSetForComparisonHost(
    dependencies: BibleModuleSetForComparisonFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onSetSelected: (ProfilePrefs) -> Unit,
    onSwitchToAllModules: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit,
    purpose: BibleModuleSetSelectionPurpose = BibleModuleSetSelectionPurpose.COMPARISON,
) {
    // The view model is created again only when dependencies changes, so its state survives
    // recomposition.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }

    val state by viewModel.state.collectAsState()

    // Resolve the localised auto-clone name up front and pass it to the VM as a param,
    // so the VM algorithm stays free of UI-string dependencies.
    val defaultSetName = stringResource(Res.string.module_selection_default_set_name)

    // Language filter for the Add Modules nested picker, resolved via [SystemLocaleProvider].
    val systemLocaleProvider = dependencies.systemLocaleProvider
    // Keyed on the provider, so the system language is read once per provider instance instead of
    // on every recomposition.
    val displayLanguageCode = remember(systemLocaleProvider) { dependencies.systemLocaleProvider.systemLanguageCode() }
    val addModulesTitle = stringResource(Res.string.module_selection_add_modules)

    // Open is sent again whenever any key changes, such as a new purpose or a different localised
    // default name. A new profilePrefs value also restarts the next effect, so Open and
    // ProfilePrefsChanged both fire for it.
    LaunchedEffect(viewModel, profilePrefs, defaultSetName, purpose) {
        viewModel.onEvent(
            BibleModuleSetForComparisonUiEvent.Open(
                profilePrefs,
                defaultSetName,
                purpose,
            ),
        )
    }

    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(BibleModuleSetForComparisonUiEvent.ProfilePrefsChanged(profilePrefs))
    }

    LaunchedEffect(viewModel) {
        // collect suspends for the whole life of this effect. It stops only when the view model
        // key changes or the host leaves composition, so commands are never handled by a stale
        // view model.
        viewModel.commands.collect { command ->
            when (command) {
                is BibleModuleSetForComparisonUiCommand.PersistProfilePrefs ->
                    onProfilePrefsChanged(command.content)

                is BibleModuleSetForComparisonUiCommand.SetSelected ->
                    onSetSelected(command.profilePrefs)

                is BibleModuleSetForComparisonUiCommand.SwitchToAllModules ->
                    onSwitchToAllModules(command.profilePrefs)

                BibleModuleSetForComparisonUiCommand.Dismissed -> onDismiss()
            }
        }
    }

    // Close runs whenever this composable leaves the tree or the VM is replaced.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(BibleModuleSetForComparisonUiEvent.Close) }
    }

    // While adding modules, the nested picker is shown in place of the set dialog.
    if (state.phase == BibleModuleSetForComparisonPhase.ADD_MODULES) {
        state.editorDraft?.let { draft ->
            val alreadyInSet = draft.moduleAbbreviations.toSet()
            // The candidate list is filtered again only when the installed modules or the draft's
            // abbreviations change. A module already in the draft is never offered twice.
            val candidates = remember(state.installedModules, draft.moduleAbbreviations) {
                state.installedModules.filter { it.abbreviation !in alreadyInSet }
            }
            // Every candidate starts excluded, so the picker opens with nothing ticked. The
            // abbreviations the user left excluded, not the chosen ones, go back as
            // AddModulesConfirmed.
            ModulesSelectionByLanguageHost(
                dependencies = dependencies.modulesSelectionByLanguage,
                hostSize = hostSize,
                title = addModulesTitle,
                modules = candidates,
                displayLanguageCode = displayLanguageCode,
                initiallyExcludedAbbreviations = candidates.map { it.abbreviation }.toSet(),
                loading = state.modulesLoading,
                onConfirm = { stillExcluded ->
                    viewModel.onEvent(
                        BibleModuleSetForComparisonUiEvent.AddModulesConfirmed(stillExcluded),
                    )
                },
                onCancel = {
                    viewModel.onEvent(BibleModuleSetForComparisonUiEvent.CancelAddModules)
                },
            )
            // The early return keeps the set screen from also being drawn. If the draft is null
            // during ADD_MODULES, the let block is skipped and the set screen appears instead.
            return
        }
    }

    // Dismissal goes through the view model as an event. onDismiss runs only when the view model
    // emits the Dismissed command.
    BibleModuleSetForComparisonScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
        onDismiss = { viewModel.onEvent(BibleModuleSetForComparisonUiEvent.Dismiss) },
    )
}
