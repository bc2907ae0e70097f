/*
 * Shows the cross references for one verse and the side flows launched from them. The view model
 * comes from the dependencies, and the host feeds it events: the request, the set ids and the
 * share subject at open time, and then each change of profile prefs. One-off commands from the
 * view model go to a collector that can navigate, push changed prefs up to the caller or raise the
 * copied-references toast. On each composition the state selects a single layer: a modules picker,
 * the book-set flow, or the main screen with its toast and share dialog. Leaving composition sends
 * Close.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.AutoDismissToast
import ua.fenvovan.mp.di.CrossReferencesForVerseFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_references_copied
import ua.fenvovan.mp.shared.generated.resources.cross_references_for_verse_modules_for_window
import ua.fenvovan.mp.shared.generated.resources.share_verses_subject

/**
 * The caller owns the profile prefs; changes leave through onProfilePrefsChanged and come back as
 * a new profilePrefs argument.
 */
@Composable
fun CrossReferencesForVerseHost(
    dependencies: CrossReferencesForVerseFeatureDependencies,
    hostSize: IntSize,
    request: CrossReferencesForVerseRequest,
    profilePrefs: ProfilePrefs,
    copyingSetId: String,
    sharingSetId: String,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    onGoToReference: (BibleReference) -> Unit,
    onDismiss: () -> Unit,
) {
    // The view model is created only when the dependencies instance changes; a new one restarts
    // the command collection and disposes the old one, which sends Close to it.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // Resolved here because stringResource must run in composition; it is a key of the Open
    // effect, so a changed string reopens with the new subject.
    val shareSubject = stringResource(Res.string.share_verses_subject)

    // The MutableState object itself is kept so the command collector can set it outside
    // composition; the delegate below reads and clears the same state.
    val referencesCopiedToastState = remember { mutableStateOf<String?>(null) }
    var referencesCopiedToast by referencesCopiedToastState

    // Build a VersesSharingPreferences instance from the profile prefs and the copying/sharing set ids.
    // Used by the share settings dialog.
    val preferences = remember(profilePrefs, copyingSetId, sharingSetId) {
        VersesSharingPreferences.fromProfilePrefs(profilePrefs, copyingSetId, sharingSetId)
    }

    // profilePrefs is deliberately not a key: only the prefs current at launch go into Open, and a
    // prefs change alone goes through the separate effect below rather than reopening.
    LaunchedEffect(request, copyingSetId, sharingSetId, shareSubject) {
        viewModel.onEvent(
            CrossReferencesForVerseUiEvent.Open(
                request = request,
                profilePrefs = profilePrefs,
                copyingSetId = copyingSetId,
                sharingSetId = sharingSetId,
                shareSubject = shareSubject,
            ),
        )
    }
    // Also runs on first composition, so the view model receives these prefs both in Open and as
    // ProfilePrefsChanged.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(CrossReferencesForVerseUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // Collection restarts only when the view model changes, so the callbacks captured at that time
    // are the ones the collector uses.
    LaunchedEffect(viewModel) {
        // A copied-references value composes AutoDismissToast below, which sets it back to null
        // when dismissed.
        viewModel.commands.collect(
            CrossReferencesForVerseCommandCollector(
                onGoToReference = onGoToReference,
                dependencies = dependencies,
                onProfilePrefsChanged = onProfilePrefsChanged,
                onVersesSharingPreferencesChanged = onVersesSharingPreferencesChanged,
                referencesCopiedToastDelegate = referencesCopiedToastState,
            ),
        )
    }
    // Keyed on viewModel, so this disposes when the view model is replaced or the host leaves
    // composition. Either sends Close to that view model.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(CrossReferencesForVerseUiEvent.Close) }
    }

    // A picker takes over the whole host by returning early, so the screen, toast and share dialog
    // are not composed while it is open; the remembered toast text above survives.
    when (state.modulesPicker) {
        CrossReferencesModulesPicker.IN_BIBLE_TEXT -> {
            // Each callback is remembered per view model, so it keeps the same lambda instance
            // across recompositions.
            CrossReferencesInBibleTextModulesPickerHost(
                dependencies = dependencies,
                hostSize = hostSize,
                profilePrefs = profilePrefs,
                bibleModuleAbbreviation = request.bibleModuleAbbreviation,
                currentBookNumber = request.reference.bookNumber,
                onProfilePrefsChanged = onProfilePrefsChanged,
                onDismiss = remember(viewModel) { { viewModel.onEvent(CrossReferencesForVerseUiEvent.ModulesPickerDismissed) } },
            )
            return
        }
        CrossReferencesModulesPicker.FOR_WINDOW -> {
            val title = stringResource(Res.string.cross_references_for_verse_modules_for_window)
            // The set is rebuilt only when the list changes by equality, and it drops duplicates:
            // ["A", "A", "B"] becomes {"A", "B"}.
            val initiallyExcluded = remember(profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow) {
                profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow.toSet()
            }
            // Read once for each provider instance, not on every recomposition.
            val displayLanguageCode = remember(dependencies.systemLocaleProvider) {
                dependencies.systemLocaleProvider.systemLanguageCode()
            }
            ModulesSelectionByLanguageHost(
                dependencies = dependencies.modulesSelectionByLanguage,
                hostSize = hostSize,
                title = title,
                modules = state.modulesForSelection,
                displayLanguageCode = displayLanguageCode,
                initiallyExcludedAbbreviations = initiallyExcluded,
                loading = state.modulesForSelectionLoading,
                onConfirm = remember(viewModel) {
                    { excludedModules -> viewModel.onEvent(CrossReferencesForVerseUiEvent.ModulesPickerConfirmed(excludedModules)) }
                },
                onCancel = remember(viewModel) { { viewModel.onEvent(CrossReferencesForVerseUiEvent.ModulesPickerDismissed) } },
            )
            return
        }
        CrossReferencesModulesPicker.NONE -> Unit
    }

    // The book-set flow comes after the pickers in priority and also hides the main screen while
    // it is active.
    if (state.bookSetFlowStart != null) {
        // The non-null assertion on bookSetFlowStart rests on the null check just above, which
        // reads the same state in the same composition.
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = state.bookSetFlowStart!!,
            profilePrefs = profilePrefs,
            selection = state.bookSet,
            currentBookNumber = request.reference.bookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = remember(viewModel) { { viewModel.onEvent(CrossReferencesForVerseUiEvent.CloseBookSetFlow) } },
            onSelectionApplied = remember(viewModel) {
                { selection, customBookSets ->
                    viewModel.onEvent(CrossReferencesForVerseUiEvent.BookSetApplied(selection, customBookSets))
                }
            },
        )
        return
    }

    // A method reference is remembered per view model, so the screen gets a stable onEvent.
    CrossReferencesForVerseScreen(
        hostSize = hostSize,
        state = state,
        profilePrefs = profilePrefs,
        onEvent = remember(viewModel) { viewModel::onEvent },
        onDismiss = onDismiss,
    )

    // The copied references text is formatted into the message, and dismissing it clears the
    // state, which removes the toast.
    referencesCopiedToast?.let { references ->
        AutoDismissToast(
            message = stringResource(Res.string.bible_search_references_copied, references),
            onDismiss = { referencesCopiedToast = null },
        )
    }

    // usePlatformDefaultWidth = false lets the sharing host fill the whole window instead of the
    // platform dialog width.
    if (state.showShareSettings) {
        Dialog(
            onDismissRequest = { viewModel.onEvent(CrossReferencesForVerseUiEvent.CloseShareSettings) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // If bookInfos has no entry for the verse's book, for example before it loads, the
                // abbreviation and title are empty strings. A blank module abbreviation leaves the
                // options list empty: " " gives []. Preference changes go to the caller with the
                // middle argument dropped, while the primary action goes to the view model as
                // ShareSettingsApplied.
                VersesSharingHost(
                    dependencies = dependencies.versesSharing,
                    hostSize = hostSize,
                    mode = VersesSharingDialogMode.SHARE,
                    context = VersesSharingDialogContext.SEARCH_LIST,
                    windowState = BibleWindowState(
                        moduleAbbreviation = request.bibleModuleAbbreviation,
                        currentReference = request.reference,
                        bookAbbreviation = state.bookInfos
                            .firstOrNull { it.bookNumber == request.reference.bookNumber }?.abbreviation.orEmpty(),
                        bookTitle = state.bookInfos
                            .firstOrNull { it.bookNumber == request.reference.bookNumber }?.title.orEmpty(),
                    ),
                    preferences = preferences,
                    expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
                    moduleAbbreviationOptions = listOf(request.bibleModuleAbbreviation)
                        .filter { it.isNotBlank() },
                    onPreferencesChanged = { prefs, _, action -> onVersesSharingPreferencesChanged(prefs, action) },
                    onPrimaryAction = { prefs, _ ->
                        viewModel.onEvent(CrossReferencesForVerseUiEvent.ShareSettingsApplied(prefs))
                    },
                    onDismiss = { viewModel.onEvent(CrossReferencesForVerseUiEvent.CloseShareSettings) },
                )
            }
        }
    }
}
