/*
 * Connects a view model to the shared language-grouped module picker, which chooses the modules
 * shown in verse comparison. The profile prefs passed in give the initially excluded abbreviations
 * and are sent to the view model as Open. The view model's state supplies the module list and
 * loading flag. Its commands are turned into the caller's callbacks. Dialog actions (confirm with
 * the excluded set, cancel, or the overflow switch to module sets) go back to the view model as
 * events.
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

import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.di.BibleModulesForComparisonFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_modules_title
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_use_module_sets

/**
 * Host for selecting which modules are shown in verses-in-different-modules.
 */
@Composable
fun BibleModulesForComparisonHost(
    dependencies: BibleModulesForComparisonFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onSwitchToModuleSets: () -> Unit,
    onConfirmed: () -> Unit,
    onCancelled: () -> Unit,
) {
    // Keyed on dependencies, so the same view model survives recompositions and is recreated only
    // when a different dependencies object arrives.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }
    val state by viewModel.state.collectAsState()
    val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
    // Recomputed only when the excluded list changes by equality, so a new prefs object with the
    // same list keeps the same set.
    val initiallyExcluded = remember(preferences.excludedModuleAbbreviations) {
        preferences.excludedModuleAbbreviations.toSet()
    }
    // The language code is read once per provider, so a locale change while open is not picked up
    // unless the provider changes.
    val displayLanguageCode = remember(dependencies.systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    val title = stringResource(Res.string.verses_in_different_modules_modules_title)

    // Keyed on profilePrefs as well, so whenever the caller passes new prefs, Open is sent again
    // with them.
    LaunchedEffect(viewModel, profilePrefs) {
        viewModel.onEvent(BibleModulesForComparisonUiEvent.Open(profilePrefs))
    }
    LaunchedEffect(viewModel) {
        // Collection lasts as long as this view model stays in composition, so commands emitted
        // after the host leaves are not handled here.
        viewModel.commands.collect { command ->
            when (command) {
                is BibleModulesForComparisonUiCommand.PersistProfilePrefs -> {
                    onProfilePrefsChanged(command.content)
                }

                BibleModulesForComparisonUiCommand.Confirmed -> {
                    onConfirmed()
                }

                BibleModulesForComparisonUiCommand.Cancelled -> {
                    onCancelled()
                }

                BibleModulesForComparisonUiCommand.SwitchToModuleSets -> {
                    onSwitchToModuleSets()
                }
            }
        }
    }
    // Keyed on the view model, so Close is sent once to each view model, when it is replaced or
    // the host leaves composition, and not each time the prefs change.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(BibleModulesForComparisonUiEvent.Close)
        }
    }

    // The picker starts from initiallyExcluded and returns its own excluded set through onConfirm.
    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = title,
        modules = state.modules,
        displayLanguageCode = displayLanguageCode,
        initiallyExcludedAbbreviations = initiallyExcluded,
        loading = state.loading,
        headerActions = {
            DialogActionsOverflowMenu(
                actions = listOf(
                    DialogOverflowAction(
                        id = "use_module_sets",
                        label = Res.string.verses_in_different_modules_use_module_sets,
                        icon = FenvoVanIcons.playlistAddCheck,
                    ),
                ),
                onActionClick = { actionId ->
                    if (actionId == "use_module_sets") {
                        // This id must match the one declared above; any other id is ignored.
                        viewModel.onEvent(BibleModulesForComparisonUiEvent.SwitchToModuleSets)
                    }
                },
            )
        },
        onConfirm = { excluded ->
            viewModel.onEvent(BibleModulesForComparisonUiEvent.Confirm(excluded))
        },
        onCancel = {
            viewModel.onEvent(BibleModulesForComparisonUiEvent.Cancel)
        },
    )
}
