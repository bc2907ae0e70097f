/*
 * Hosts the dictionary topic lookup feature in Compose and shows one of three screens based on the
 * view model's state: a picker for excluding installed dictionary modules, the module set manager
 * shared with Bible comparison, or the lookup screen itself. One view model is created for each
 * dependencies object. The host sends it Open and Close around its lifetime and passes its one-off
 * commands (persisting preferences, opening a topic) on to the caller's callbacks. Preference
 * changes made in the module set manager go both to the caller and back into the view model, so
 * both hold the same ProfilePrefs.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.DictionaryTopicLookupFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonHost
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetSelectionPurpose
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dictionary_topic_lookup_selected_modules_title

@Composable
fun DictionaryTopicLookupHost(
    dependencies: DictionaryTopicLookupFeatureDependencies,
    hostSize: IntSize,
    currentModuleAbbreviation: String,
    profilePrefs: ProfilePrefs,
    initialQuery: String? = "",
    keepAliveNotificationMessage: String? = "Looking up dictionary topics…",
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onTopicSelected: (moduleAbbreviation: String, topic: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A different dependencies instance yields a new view model. That restarts both effects keyed
    // on it, and the old one receives Close through the disposable effect.
    val viewModel =
        remember(dependencies) {
            dependencies.viewModel()
        }
    val state by viewModel.state.collectAsState()

    // Open is sent when the host enters composition and again for each new view model. Later
    // changes to profilePrefs, the module abbreviation or the query are not re-sent from here.
    LaunchedEffect(viewModel) {
        // A null initialQuery or keepAliveNotificationMessage is turned into an empty string here,
        // so the view model never receives null for either.
        viewModel.onEvent(
            DictionaryTopicLookupUiEvent.Open(
                profilePrefs = profilePrefs,
                currentModuleAbbreviation = currentModuleAbbreviation,
                initialQuery = initialQuery.orEmpty(),
                keepAliveNotificationMessage = keepAliveNotificationMessage.orEmpty(),
            ),
        )
    }

    LaunchedEffect(viewModel) {
        // Collection runs as long as this effect does, ending when the view model changes or the
        // host leaves composition. Each command is mapped to exactly one caller callback.
        viewModel.commands.collect { command ->
            when (command) {
                is DictionaryTopicLookupUiCommand.PersistPreferences ->
                    onProfilePrefsChanged(command.content)

                is DictionaryTopicLookupUiCommand.OpenTopic ->
                    onTopicSelected(command.moduleAbbreviation, command.topic)
            }
        }
    }

    // Close is sent when the host leaves composition or the view model is replaced, which pairs
    // with the Open sent above.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(DictionaryTopicLookupUiEvent.Close)
        }
    }

    when {
        // The picker is checked first, so if both the picker and manager flags are set, the picker
        // wins and the manager stays hidden.
        state.showSelectedModulesPicker ->
            SelectedModulesPicker(
                dependencies = dependencies,
                hostSize = hostSize,
                initiallyExcluded = state.excludedAbbreviations.toSet(),
                onConfirm = { excluded ->
                    viewModel.onEvent(DictionaryTopicLookupUiEvent.SelectedModulesConfirmed(excluded))
                },
                onCancel = {
                    viewModel.onEvent(DictionaryTopicLookupUiEvent.CloseSelectedModulesPicker)
                },
            )

        // Each manager callback reports the new prefs to the caller before sending the matching
        // event to the view model. Switching to all modules sends three events in this order: the
        // updated prefs, current-module mode, then closing the manager.
        state.showModuleSetManager ->
            BibleModuleSetForComparisonHost(
                dependencies = dependencies.bibleModuleSetForComparison,
                hostSize = hostSize,
                profilePrefs = profilePrefs,
                onProfilePrefsChanged = { updated ->
                    onProfilePrefsChanged(updated)
                    viewModel.onEvent(
                        DictionaryTopicLookupUiEvent.ProfilePrefsChanged(updated),
                    )
                },
                onSetSelected = { updated ->
                    // Carry the search module set name over to the topic lookup preferences.
                    val normalized =
                        updated.copy(
                            dictionary =
                                updated.dictionary.copy(
                                    topicLookup =
                                        updated.dictionary.topicLookup.copy(
                                            moduleSetName =
                                                updated.dictionary.search.moduleSetName,
                                        ),
                                ),
                        )
                    onProfilePrefsChanged(normalized)
                    viewModel.onEvent(
                        DictionaryTopicLookupUiEvent.ModuleSetPreferencesApplied(normalized),
                    )
                },
                onSwitchToAllModules = { updated ->
                    onProfilePrefsChanged(updated)
                    viewModel.onEvent(DictionaryTopicLookupUiEvent.ProfilePrefsChanged(updated))
                    viewModel.onEvent(DictionaryTopicLookupUiEvent.SelectCurrentModuleMode)
                    viewModel.onEvent(DictionaryTopicLookupUiEvent.CloseModuleSetManager)
                },
                onDismiss = {
                    viewModel.onEvent(DictionaryTopicLookupUiEvent.CloseModuleSetManager)
                },
                purpose = BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH,
            )

        else ->
            DictionaryTopicLookupScreen(
                hostSize = hostSize,
                state = state,
                onEvent = viewModel::onEvent,
                onDismiss = onDismiss,
            )
    }
}

/**
 * Loads installed dictionary modules that actually have a dictionary table and shows them in a
 * language-grouped selection dialog with the current exclusions preselected.
 */
@Composable
private fun SelectedModulesPicker(
    dependencies: DictionaryTopicLookupFeatureDependencies,
    hostSize: IntSize,
    initiallyExcluded: Set<String>,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Starting with an empty list and loading set to true makes the dialog show its loading state
    // until the query below finishes.
    var modules by remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // If listing or any table check throws, the result is an empty list, so a failure shows as no
    // modules instead of propagating. The query reruns when dependencies changes.
    LaunchedEffect(dependencies) {
        loading = true
        val rows =
            runCatching {
                dependencies.moduleCatalogRepository
                    .listInstalledModules(ModuleKind.DICTIONARY)
                    .filter { module ->
                        dependencies.dictionaryRepository.hasDictionaryTable(module.abbreviation)
                    }
            }.getOrDefault(emptyList())
        modules = rows
        loading = false
    }
    // The language code is read once per locale provider instance and is not re-read on later
    // recompositions.
    val displayLanguageCode = remember(dependencies.systemLocaleProvider) { dependencies.systemLocaleProvider.systemLanguageCode() }
    // Exclusions are narrowed to modules that are actually listed. For example, excluded {A, B}
    // with modules [A, C] gives {A}. While modules is still empty, this set is empty.
    val visibleInitiallyExcluded =
        remember(initiallyExcluded, modules) {
            initiallyExcluded
                .filter { abbr -> modules.any { it.abbreviation == abbr } }
                .toSet()
        }
    // The caller gets the confirmed exclusion list unchanged, and cancelling only closes the
    // picker through the view model.
    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = stringResource(Res.string.dictionary_topic_lookup_selected_modules_title),
        modules = modules,
        displayLanguageCode = displayLanguageCode,
        initiallyExcludedAbbreviations = visibleInitiallyExcluded,
        loading = loading,
        onConfirm = onConfirm,
        onCancel = onCancel,
    )
}
