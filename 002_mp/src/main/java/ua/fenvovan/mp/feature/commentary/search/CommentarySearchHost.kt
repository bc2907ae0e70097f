/*
 * Shows the commentary search feature in Compose and connects it to a view model built from the
 * given dependencies. The host sends the view model an Open event once, passes the view model's
 * commands on to the caller's callbacks, and sends Close when it leaves composition. The state
 * flags choose what is shown: a picker for excluding commentary modules, the shared module-set
 * manager, or the search screen. The picker loads the installed commentary modules by itself and
 * keeps only the exclusions that match them.
 */
package ua.fenvovan.mp.feature.commentary.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.CommentarySearchFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonHost
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetSelectionPurpose
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_search_selected_modules_title

@Composable
fun CommentarySearchHost(
    dependencies: CommentarySearchFeatureDependencies,
    hostSize: IntSize,
    currentModuleAbbreviation: String,
    bibleModuleAbbreviation: String,
    profilePrefs: ProfilePrefs,
    initialQuery: String? = "",
    keepAliveNotificationMessage: String? = "Searching in commentaries…",
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onArticleSelected: (String, BibleReference, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The view model is created again only when the dependencies instance changes. The command
    // collector below is keyed on the view model, so it restarts along with it.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()

    // This effect is keyed on Unit, so Open is sent once per entry into composition. Later changes
    // to profilePrefs or to the abbreviations are not sent again through Open. A null query or
    // message becomes an empty string, not the default text.
    LaunchedEffect(Unit) {
        viewModel.onEvent(
            CommentarySearchUiEvent.Open(
                profilePrefs = profilePrefs,
                currentModuleAbbreviation = currentModuleAbbreviation,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                initialQuery = initialQuery.orEmpty(),
                keepAliveNotificationMessage = keepAliveNotificationMessage.orEmpty(),
            ),
        )
    }

    LaunchedEffect(viewModel) {
        // The collect call suspends for as long as the effect lives. PersistPreferences and
        // UpdateProfileContent both go to the same callback.
        viewModel.commands.collect { command ->
            when (command) {
                is CommentarySearchUiCommand.PersistPreferences ->
                    onProfilePrefsChanged(command.content)
                is CommentarySearchUiCommand.UpdateProfileContent ->
                    onProfilePrefsChanged(command.content)
                is CommentarySearchUiCommand.OpenArticle ->
                    onArticleSelected(command.moduleAbbreviation, command.reference, command.findQuery)
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Close is sent when the host leaves composition, so the view model can end the search
            // session that Open started.
            viewModel.onEvent(CommentarySearchUiEvent.Close)
        }
    }

    // If both flags are set, the picker is shown and the module-set manager is not.
    if (state.showSelectedModulesPicker) {
        SelectedModulesPicker(
            dependencies = dependencies,
            hostSize = hostSize,
            initiallyExcluded = state.excludedAbbreviations.toSet(),
            onConfirm = { excluded ->
                viewModel.onEvent(CommentarySearchUiEvent.SelectedModulesConfirmed(excluded))
            },
            onCancel = { viewModel.onEvent(CommentarySearchUiEvent.CloseSelectedModulesPicker) },
        )
    } else if (state.showModuleSetManager) {
        // Each callback first reports the updated prefs to the caller and only then informs the
        // view model. Switching to all modules also changes the view model to current-module mode
        // before it closes the manager.
        BibleModuleSetForComparisonHost(
            dependencies = dependencies.bibleModuleSetForComparison,
            hostSize = hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = { updated ->
                onProfilePrefsChanged(updated)
                viewModel.onEvent(CommentarySearchUiEvent.ProfilePrefsChanged(updated))
            },
            onSetSelected = { updated ->
                onProfilePrefsChanged(updated)
                viewModel.onEvent(CommentarySearchUiEvent.ModuleSetPreferencesApplied(updated))
            },
            onSwitchToAllModules = { updated ->
                onProfilePrefsChanged(updated)
                viewModel.onEvent(CommentarySearchUiEvent.ProfilePrefsChanged(updated))
                viewModel.onEvent(CommentarySearchUiEvent.SelectCurrentModuleMode)
                viewModel.onEvent(CommentarySearchUiEvent.CloseModuleSetManager)
            },
            onDismiss = { viewModel.onEvent(CommentarySearchUiEvent.CloseModuleSetManager) },
            purpose = BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH,
        )
    } else {
        // The search screen sends its own events straight to the view model and gets only the
        // dismiss callback from the caller.
        CommentarySearchScreen(
            hostSize = hostSize,
            state = state,
            onEvent = viewModel::onEvent,
            onDismiss = onDismiss,
        )
    }
}

@Composable
private fun SelectedModulesPicker(
    dependencies: CommentarySearchFeatureDependencies,
    hostSize: IntSize,
    initiallyExcluded: Set<String>,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // The list and loading flag are local to this composable and start over each time the picker
    // enters composition.
    val modules = remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(dependencies) {
        loading.value = true
        // If the repository call fails, the list is empty instead. Loading is still cleared, so
        // the picker does not stay in its loading state.
        modules.value = runCatching {
            dependencies.moduleCatalogRepository.listInstalledModules(ModuleKind.COMMENTARY)
        }.getOrElse { emptyList() }
        loading.value = false
    }
    val displayLanguageCode = remember(dependencies.systemLocaleProvider) {
        // The language code is read once for each locale provider instance.
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    // Only exclusions that refer to installed modules are shown.
    val visibleInitiallyExcluded = remember(initiallyExcluded, modules.value) {
        // For example, with exclusions {A, B} and installed modules [A, C], the result is {A}.
        // While the modules are still loading, the list is empty, so this set is empty as well.
        initiallyExcluded.filter { abbr ->
            modules.value.any { it.abbreviation == abbr }
        }.toSet()
    }
    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = stringResource(Res.string.commentaries_search_selected_modules_title),
        modules = modules.value,
        displayLanguageCode = displayLanguageCode,
        initiallyExcludedAbbreviations = visibleInitiallyExcluded,
        loading = loading.value,
        onConfirm = onConfirm,
        onCancel = onCancel,
    )
}
