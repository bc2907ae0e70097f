/*
 * Shows the reading places feature and links its view model to the caller. The host makes a view
 * model from the dependencies, sends it an open event and profile updates, and passes the commands
 * it emits to the caller's callbacks. Its state decides what is shown: the book set selection flow
 * while the editor has one started, and the reading places screen otherwise.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.di.ReadingPlacesFeatureDependencies
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_places_seed_nt_epistles
import ua.fenvovan.mp.shared.generated.resources.reading_places_seed_new_testament
import ua.fenvovan.mp.shared.generated.resources.reading_places_seed_old_testament

@Composable
fun ReadingPlacesHost(
    dependencies: ReadingPlacesFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    moduleAbbreviation: String,
    currentBookNumber: Int? = null,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onNavigateToPlace: (BibleReferenceNative) -> Unit,
    onDismiss: () -> Unit
) {
    // The view model is keyed on the dependencies, so new dependencies create a new one, and the
    // dispose effect below clears the old one.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // Seed names are resolved here, where string resources can be read, and passed to the view
    // model as plain strings.
    val oldTestamentSeedName = stringResource(Res.string.reading_places_seed_old_testament)
    val newTestamentSeedName = stringResource(Res.string.reading_places_seed_new_testament)
    val ntEpistlesSeedName = stringResource(Res.string.reading_places_seed_nt_epistles)

    // Reopens whenever the module, the current book or any seed name changes. The profile prefs
    // are read at launch but are not a key, so a prefs change alone does not reopen.
    LaunchedEffect(
        moduleAbbreviation,
        currentBookNumber,
        oldTestamentSeedName,
        newTestamentSeedName,
        ntEpistlesSeedName,
    ) {
        viewModel.onEvent(
            ReadingPlacesUiEvent.Open(
                profilePrefs = profilePrefs,
                moduleAbbreviation = moduleAbbreviation,
                currentBookNumber = currentBookNumber,
                oldTestamentSeedName = oldTestamentSeedName,
                newTestamentSeedName = newTestamentSeedName,
                ntEpistlesSeedName = ntEpistlesSeedName,
            )
        )
    }

    // Sends prefs changes separately. This also runs on first composition, so the view model gets
    // the initial prefs in both events.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(ReadingPlacesUiEvent.ProfilePrefsChanged(profilePrefs))
    }

    LaunchedEffect(viewModel) {
        // Collection restarts only when the view model changes, so commands from a replaced view
        // model stop reaching the callbacks.
        viewModel.commands.collect { command ->
            when (command) {
                ReadingPlacesUiCommand.Dismiss -> onDismiss()
                is ReadingPlacesUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
                is ReadingPlacesUiCommand.NavigateToPlace -> onNavigateToPlace(command.reference)
            }
        }
    }

    // Release a view model's resources when it is replaced or the host leaves the composition.
    DisposableEffect(viewModel) {
        onDispose { viewModel.clear() }
    }

    val editor = state.editor
    val bookSetFlowStart = editor?.bookSetFlowStart

    // The selection flow replaces the whole screen only while an editor is open and has a flow
    // start. If either is null, the list screen is shown.
    if (editor != null && bookSetFlowStart != null) {
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = bookSetFlowStart,
            profilePrefs = profilePrefs,
            selection = editor.bookSet,
            currentBookNumber = state.currentBookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = { viewModel.onEvent(ReadingPlacesUiEvent.EditorCloseBookSetFlow) },
            onSelectionApplied = { appliedBookSet, customBookSets ->
                viewModel.onEvent(
                    ReadingPlacesUiEvent.EditorBookSetApplied(
                        selection = appliedBookSet,
                        customBookSets = customBookSets,
                    )
                )
            },
        )
    } else {
        // Every user action goes to the view model's onEvent, which decides the state and
        // commands.
        ReadingPlacesScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            onEvent = viewModel::onEvent,
        )
    }
}
