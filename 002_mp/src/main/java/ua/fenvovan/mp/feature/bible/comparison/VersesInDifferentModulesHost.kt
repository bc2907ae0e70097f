/*
 * Hosts the feature for comparing verses across Bible modules, as a composable that owns the view
 * model's lifecycle. Inputs from the caller reach the view model as events. Its one-off commands
 * go back out through the caller's callbacks by way of a command collector. Which UI appears
 * depends on the state's `modulesPicker`: one of two module pickers, or the comparison screen with
 * an optional share-settings dialog. The view model is opened once and closed when it is replaced
 * or when the host leaves composition.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.VersesInDifferentModulesFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.share_verses_subject

@Composable
fun VersesInDifferentModulesHost(
    dependencies: VersesInDifferentModulesFeatureDependencies,
    hostSize: IntSize,
    request: VersesInDifferentModulesRequest,
    profilePrefs: ProfilePrefs,
    copyingSetId: String,
    sharingSetId: String,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    onGoToModule: (String, BibleReference) -> Unit,
    onDismiss: () -> Unit,
) {
    // The view model is keyed on `dependencies`, so a new dependencies object creates a new view
    // model. Every effect keyed on `viewModel` then restarts, and the old view model is closed by
    // the disposable effect below.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    // Reading `state` through `collectAsState` makes each new state recompose the host, including
    // switching between the pickers and the screen.
    val viewState by viewModel.state.collectAsState()
    // Resolved here because `stringResource` must be called during composition; the value only
    // travels into the view model inside `Open`.
    val shareSubject = stringResource(Res.string.share_verses_subject)
    // Rebuilt only when one of its three inputs changes. Both the comparison screen and the share
    // dialog receive the same instance.
    val preferences = remember(profilePrefs, copyingSetId, sharingSetId) {
        VersesSharingPreferences.fromProfilePrefs(profilePrefs, copyingSetId, sharingSetId)
    }

    // Sends Open again whenever the view model, the request, either set id or the localized subject changes. The
    // `profilePrefs` it carries are only those current at that moment, because later preference
    // changes reach the view model through the next effect.
    LaunchedEffect(viewModel, request, copyingSetId, sharingSetId, shareSubject) {
        viewModel.onEvent(
            VersesInDifferentModulesUiEvent.Open(
                request = request,
                profilePrefs = profilePrefs,
                copyingSetId = copyingSetId,
                sharingSetId = sharingSetId,
                shareSubject = shareSubject,
            ),
        )
    }
    // This effect also runs on first composition, so the view model receives a
    // `ProfilePrefsChanged` that carries the same prefs already sent with `Open`.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(VersesInDifferentModulesUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // The collector is built once for each view model and keeps the callbacks that were current at
    // that moment. Lambdas passed in later are not used until the view model itself changes.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect(
            VersesInDifferentModulesCommandCollector(
                onProfilePrefsChanged = onProfilePrefsChanged,
                onVersesSharingPreferencesChanged = onVersesSharingPreferencesChanged,
                onGoToModule = onGoToModule,
                dependencies = dependencies,
            ),
        )
    }
    // Keyed on the view model, so each view model is closed when replaced or when the host leaves composition.
    DisposableEffect(viewModel) { onDispose { viewModel.onEvent(VersesInDifferentModulesUiEvent.Close) } }

    // Each picker replaces the comparison screen outright rather than drawing over it. The
    // picker's confirm, switch and dismiss callbacks only send events, and the view model then
    // decides the next `modulesPicker` value.
    when (viewState.modulesPicker) {
        ComparisonModulesPicker.ALL_MODULES -> {
            BibleModulesForComparisonHost(
                dependencies = dependencies.bibleModulesForComparison,
                hostSize = hostSize,
                profilePrefs = profilePrefs,
                onProfilePrefsChanged = onProfilePrefsChanged,
                onSwitchToModuleSets = remember(viewModel) {
                    { viewModel.onEvent(VersesInDifferentModulesUiEvent.ModulesPickerChanged(ComparisonModulesPicker.MODULE_SETS)) }
                },
                onConfirmed = remember(viewModel) {
                    { viewModel.onEvent(VersesInDifferentModulesUiEvent.ModulesPickerConfirmed) }
                },
                onCancelled = remember(viewModel) {
                    { viewModel.onEvent(VersesInDifferentModulesUiEvent.ModulesPickerDismissed) }
                },
            )
        }

        ComparisonModulesPicker.MODULE_SETS -> {
            BibleModuleSetForComparisonHost(
                dependencies = dependencies.bibleModuleSetForComparison,
                hostSize = hostSize,
                profilePrefs = profilePrefs,
                onProfilePrefsChanged = onProfilePrefsChanged,
                onSetSelected = remember(viewModel) {
                    { _ -> viewModel.onEvent(VersesInDifferentModulesUiEvent.ModulesPickerConfirmed) }
                },
                onSwitchToAllModules = remember(viewModel) {
                    { _ -> viewModel.onEvent(VersesInDifferentModulesUiEvent.ModulesPickerChanged(ComparisonModulesPicker.ALL_MODULES)) }
                },
                onDismiss = remember(viewModel) {
                    { viewModel.onEvent(VersesInDifferentModulesUiEvent.ModulesPickerDismissed) }
                },
            )
        }

        ComparisonModulesPicker.NONE -> {
            VersesInDifferentModulesScreen(
                hostSize = hostSize,
                state = viewState,
                versesSharingPreferences = preferences,
                onEvent = viewModel::onEvent,
                onDismiss = onDismiss,
            )

            if (viewState.showShareSettings) {
                // With no request in the state, this `return` leaves the whole composable after
                // the screen has already been emitted, so the screen still shows but the share
                // dialog is skipped.
                val currentRequest = viewState.request ?: return
                // Turning off the platform default width lets the dialog content, through the
                // `Box` below, take the full window size.
                Dialog(
                    onDismissRequest = remember(viewModel) {
                        { viewModel.onEvent(VersesInDifferentModulesUiEvent.CloseShareSettings) }
                    },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        // The window reference is the first resolved position when there is one.
                        // Otherwise it is built from the first selected verse; with nothing
                        // selected, this gives chapter 1 and a null verse. The module options come
                        // from the listed items with duplicates removed, and the middle argument
                        // of both preference callbacks is dropped.
                        VersesSharingHost(
                            dependencies = dependencies.versesSharing,
                            hostSize = hostSize,
                            mode = VersesSharingDialogMode.SHARE,
                            context = VersesSharingDialogContext.SEARCH_LIST,
                            windowState = BibleWindowState(
                                moduleAbbreviation = currentRequest.moduleAbbreviation,
                                currentReference = currentRequest.resolvedPositions().firstOrNull()
                                    ?: BibleReference(
                                        bookNumber = currentRequest.bookNumber,
                                        chapterNumber = currentRequest.verseSelection.selectedVerses().firstOrNull()?.chapterNumber ?: 1,
                                        verseNumber = currentRequest.verseSelection.selectedVerses().firstOrNull()?.verseNumber,
                                    ),
                                bookAbbreviation = currentRequest.bookAbbreviation,
                                bookTitle = currentRequest.bookTitle,
                            ),
                            preferences = preferences,
                            expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
                            moduleAbbreviationOptions = viewState.items.map { it.abbreviation }.distinct(),
                            onPreferencesChanged = remember(onVersesSharingPreferencesChanged) {
                                { changedPreferences, _, action ->
                                    onVersesSharingPreferencesChanged(changedPreferences, action)
                                }
                            },
                            onPrimaryAction = remember(viewModel) {
                                { appliedPreferences, _ ->
                                    viewModel.onEvent(VersesInDifferentModulesUiEvent.ShareSettingsApplied(appliedPreferences))
                                }
                            },
                            onDismiss = remember(viewModel) {
                                { viewModel.onEvent(VersesInDifferentModulesUiEvent.CloseShareSettings) }
                            },
                            previewTextProvider = remember(viewState, dependencies, currentRequest) {
                                { settings ->
                                    val selected = if (settings.preservingListItemsSelectionOrder) {
                                        // Keeps the iteration order of `selectedIndexes`. For a
                                        // selection made as 3 then 0, this yields [3, 0].
                                        viewState.selectedIndexes.toList()
                                    } else {
                                        // Without order preservation the indexes are sorted
                                        // ascending, so the same selection gives [0, 3].
                                        viewState.selectedIndexes.sorted()
                                    }
                                    // Indexes past the end of `items` are skipped, and texts that
                                    // are blank after formatting are dropped. The rest are joined
                                    // with an empty line between them. For example, three selected
                                    // items where one formats to spaces yield two blocks separated
                                    // by "\n\n". Because `viewState` is a key of the surrounding
                                    // `remember`, this provider is rebuilt on every state change.
                                    selected.mapNotNull { index ->
                                        viewState.items.getOrNull(index)?.let { item ->
                                            dependencies.loader.formatItemText(item, currentRequest, settings)
                                        }
                                    }.filter { it.isNotBlank() }.joinToString("\n\n")
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
