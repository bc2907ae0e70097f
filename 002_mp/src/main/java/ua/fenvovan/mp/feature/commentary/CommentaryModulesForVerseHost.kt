/*
 * Hosts the verse commentary module picker. It builds the list of selectable modules and the
 * preselected exclusions from the view model state and the profile preferences, then hands both to
 * the shared by-language selection dialog. Actions taken in the dialog are sent to the view model
 * as events. The view model replies through a command flow, which this host routes to the caller's
 * callbacks. Open is sent on entry and again whenever profilePrefs changes, and Close is sent
 * once, when the host leaves composition.
 */
package ua.fenvovan.mp.feature.commentary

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
import ua.fenvovan.mp.di.CommentaryModulesForVerseFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_modules_title
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_use_module_sets

@Composable
fun CommentaryModulesForVerseHost(
    dependencies: CommentaryModulesForVerseFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    includeFootnoteModules: Boolean,
    onIncludeFootnoteModulesChanged: (Boolean) -> Unit,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onSwitchToModuleSets: () -> Unit,
    onConfirmed: (includeFootnoteModules: Boolean) -> Unit,
    onCancelled: () -> Unit,
) {
    // Keyed on dependencies, so the same view model survives recompositions, and a new one is only
    // made when a different dependencies object arrives.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }
    val state by viewModel.state.collectAsState()
    // This is recomputed on every recomposition. The remembered values below are keyed on the
    // exclusion list it holds, so they only change when that list changes.
    val preferences = CommentaryForVersePreferences.from(profilePrefs)
    val initiallyExcluded = remember(preferences.excludedModuleAbbreviations) {
        preferences.excludedModuleAbbreviations.toSet()
    }
    val displayLanguageCode = remember(dependencies.systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    val title = stringResource(Res.string.commentaries_for_verse_modules_title)
    // Footnote modules are kept only while includeFootnoteModules is true. For example, with A
    // (normal) and B (footnote) and the flag false, the result is [A].
    val selectableModules = remember(state.modules, includeFootnoteModules) {
        state.modules
            .filter { includeFootnoteModules || !it.isFootnoteModule }
            .map { it.module }
    }
    // Only exclusions that refer to currently listed modules are passed on
    val initiallyExcludedForRenderedModules = remember(initiallyExcluded, selectableModules) {
        // With saved exclusions {A, C} and selectable modules [A, B], this yields {A}.
        initiallyExcluded
            .filter { abbreviation ->
                selectableModules.any { module -> module.abbreviation == abbreviation }
            }
            .toSet()
    }

    // Rekeyed on profilePrefs, so prefs that the caller stores after a PersistProfilePrefs command
    // and passes back in trigger a fresh Open.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(CommentaryModulesForVerseUiEvent.Open(profilePrefs))
    }

    // Collection lasts as long as this view model instance is kept. Each command is mapped to
    // exactly one caller callback.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is CommentaryModulesForVerseUiCommand.Confirmed ->
                    onConfirmed(command.includeFootnoteModules)

                CommentaryModulesForVerseUiCommand.Cancelled -> onCancelled()
                CommentaryModulesForVerseUiCommand.SwitchToModuleSets -> onSwitchToModuleSets()

                is CommentaryModulesForVerseUiCommand.PersistProfilePrefs ->
                    onProfilePrefsChanged(command.content)
            }
        }
    }
    // Keyed on Unit, so Close is sent only when the host is disposed, not when prefs or other
    // inputs change.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(CommentaryModulesForVerseUiEvent.Close)
        }
    }

    // On confirm, the dialog supplies the excluded abbreviations. The current footnote flag is
    // attached to them, and the outcome returns later as a command.
    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = title,
        modules = selectableModules,
        displayLanguageCode = displayLanguageCode,
        initiallyExcludedAbbreviations = initiallyExcludedForRenderedModules,
        loading = state.loading,
        headerActions = {
            val actions = listOf(
                DialogOverflowAction(
                    id = "use_module_sets",
                    label = Res.string.commentaries_for_verse_use_module_sets,
                    icon = FenvoVanIcons.playlistAddCheck,
                ),
            )
            DialogActionsOverflowMenu(
                actions = actions,
                onActionClick = { actionId ->
                    if (actionId == "use_module_sets") {
                        // The overflow action only sends an event. The switch itself happens when
                        // the view model answers with the SwitchToModuleSets command handled
                        // above.
                        viewModel.onEvent(CommentaryModulesForVerseUiEvent.SwitchToModuleSets)
                    }
                },
            )
        },
        listHeaderContent = {
            CommentaryForVerseModulesPickerHeader(
                includeFootnoteModules = includeFootnoteModules,
                onIncludeFootnoteModulesChanged = onIncludeFootnoteModulesChanged,
            )
        },
        onConfirm = { excludedAbbreviations ->
            viewModel.onEvent(
                CommentaryModulesForVerseUiEvent.Confirm(
                    excludedAbbreviations = excludedAbbreviations,
                    includeFootnoteModules = includeFootnoteModules,
                ),
            )
        },
        onCancel = {
            viewModel.onEvent(CommentaryModulesForVerseUiEvent.Cancel)
        },
    )
}
