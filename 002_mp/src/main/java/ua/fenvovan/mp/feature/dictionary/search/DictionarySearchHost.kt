/*
 * Hosts the dictionary search feature in Compose by driving a view model that is opened on first
 * composition and closed on disposal. Commands from the view model are forwarded to the caller's
 * callbacks for saving preferences and opening a topic. State flags decide which screen is shown:
 * a picker of selected dictionaries, the shared module-set manager, or the search screen itself.
 * The picker loads installed dictionaries, passes stored exclusions that match a loaded module to
 * the language-grouped selection host, and sends the result back as a confirm event.
 */
package ua.fenvovan.mp.feature.dictionary.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.di.DictionarySearchFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonHost
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetSelectionPurpose
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dictionaries_search_selected_modules_title

@Composable
@Suppress("LongParameterList", "ktlint:standard:function-naming")
fun DictionarySearchHost(
    dependencies: DictionarySearchFeatureDependencies,
    hostSize: IntSize,
    currentModuleAbbreviation: String,
    profilePrefs: ProfilePrefs,
    initialQuery: String = "",
    keepAliveNotificationMessage: String? = "Searching in dictionaries…",
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onTopicSelected: (moduleAbbreviation: String, topic: String, findQuery: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A new view model is created only when a different dependencies instance arrives.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, this sends Open once per entry into composition, so later changes to
    // profilePrefs, currentModuleAbbreviation or initialQuery are not re-sent by this effect; a
    // null notification message is sent as an empty string.
    LaunchedEffect(Unit) {
        viewModel.onEvent(
            DictionarySearchUiEvent.Open(
                profilePrefs = profilePrefs,
                currentModuleAbbreviation = currentModuleAbbreviation,
                initialQuery = initialQuery,
                keepAliveNotificationMessage = keepAliveNotificationMessage.orEmpty(),
            ),
        )
    }

    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is DictionarySearchUiCommand.PersistPreferences -> {
                    // The caller receives the preferences to store.
                    onProfilePrefsChanged(command.content)
                }

                is DictionarySearchUiCommand.OpenTopic -> {
                    onTopicSelected(
                        command.moduleAbbreviation,
                        command.topic,
                        command.findQuery,
                    )
                }
            }
        }
    }

    // This pairs with the Open event above: leaving composition sends Close to the view model.
    DisposableEffect(Unit) {
        onDispose { viewModel.onEvent(DictionarySearchUiEvent.Close) }
    }

    // The picker takes priority over the manager and the search screen, and each early return
    // ensures only one of the three is composed.
    if (state.showSelectedModulesPicker) {
        SelectedModulesPicker(
            dependencies = dependencies,
            hostSize = hostSize,
            initiallyExcluded = state.excludedAbbreviations.toSet(),
            onConfirm = { selection ->
                viewModel.onEvent(
                    DictionarySearchUiEvent.SelectedModulesConfirmed(
                        selection,
                    ),
                )
            },
            onCancel = { viewModel.onEvent(DictionarySearchUiEvent.CloseSelectedModulesPicker) },
        )
        return
    }

    if (state.showModuleSetManager) {
        // Every preference change from the manager is sent both to the caller and to the view
        // model so the two stay in step, while choosing a set sends ModuleSetPreferencesApplied
        // instead of ProfilePrefsChanged.
        BibleModuleSetForComparisonHost(
            dependencies = dependencies.bibleModuleSetForComparison,
            hostSize = hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = { prefs ->
                onProfilePrefsChanged(prefs)
                viewModel.onEvent(DictionarySearchUiEvent.ProfilePrefsChanged(prefs))
            },
            onSetSelected = { prefs ->
                onProfilePrefsChanged(prefs)
                viewModel.onEvent(DictionarySearchUiEvent.ModuleSetPreferencesApplied(prefs))
            },
            onSwitchToAllModules = { prefs ->
                onProfilePrefsChanged(prefs)
                viewModel.onEvent(DictionarySearchUiEvent.ProfilePrefsChanged(prefs))
                viewModel.onEvent(DictionarySearchUiEvent.SelectCurrentModuleMode)
                viewModel.onEvent(DictionarySearchUiEvent.CloseModuleSetManager)
            },
            onDismiss = { viewModel.onEvent(DictionarySearchUiEvent.CloseModuleSetManager) },
            purpose = BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH,
        )
        return
    }

    DictionarySearchScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}

@Composable
@Suppress("LongParameterList", "TooGenericExceptionCaught")
private fun SelectedModulesPicker(
    dependencies: DictionarySearchFeatureDependencies,
    hostSize: IntSize,
    initiallyExcluded: Set<String>,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    var modules by remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    // Loading starts as true so the selection host shows a loading state until the first query
    // finishes.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on dependencies, so a new dependencies instance reloads the list.
    LaunchedEffect(dependencies) {
        isLoading = true
        // Only dictionaries that actually contain a dictionary table are offered; any failure yields an empty list.
        modules =
            runCatching {
                dependencies.moduleCatalogRepository
                    .listInstalledModules(ModuleKind.DICTIONARY)
                    .filter { module ->
                        dependencies.dictionaryRepository.hasDictionaryTable(module.abbreviation)
                    }
            }.getOrDefault(emptyList())
        isLoading = false
    }

    val systemLocaleProvider: SystemLocaleProvider = dependencies.systemLocaleProvider
    val displayLanguageCode =
        remember(systemLocaleProvider) {
            // The system language code is read once per provider instance, not on every
            // recomposition.
            dependencies.systemLocaleProvider.systemLanguageCode()
        }
    // Keep only exclusions that refer to modules currently offered.
    val effectiveInitiallyExcluded =
        remember(initiallyExcluded, modules) {
            // For example, exclusions {A, B} with loaded modules A and C give {A}; while modules
            // is still empty during loading, the result is an empty set.
            initiallyExcluded.filter { abbr ->
                modules.any { it.abbreviation == abbr }
            }.toSet()
        }

    // onConfirm is passed through unchanged, so the confirmed abbreviation list reaches the view
    // model as SelectedModulesConfirmed.
    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = stringResource(Res.string.dictionaries_search_selected_modules_title),
        modules = modules,
        displayLanguageCode = displayLanguageCode,
        initiallyExcludedAbbreviations = effectiveInitiallyExcluded,
        loading = isLoading,
        onConfirm = onConfirm,
        onCancel = onCancel,
    )
}
