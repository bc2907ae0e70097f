/*
 * Hosts the random-verse feature by wiring a view model to the screen and turning its commands
 * into the caller's callbacks. The view model owns the state, and the host forwards every UI
 * event, preference change and lifecycle step to it as an event. Open is sent during composition,
 * preference updates follow from effects, and Close is sent on disposal. Two nested selection
 * hosts appear as overlays whenever the state asks for them.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.BiblePositionSelectionFeatureDependencies
import ua.fenvovan.mp.di.RandomVerseFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionHost
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

@Composable
fun RandomVerseHost(
    dependencies: RandomVerseFeatureDependencies,
    biblePositionSelection: BiblePositionSelectionFeatureDependencies,
    hostSize: IntSize,
    moduleAbbreviation: String,
    currentBookNumber: Int?,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onOpenRandomVerse: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A new dependencies instance yields a new view model, which restarts the command collection
    // and the disposal effect below, since both are keyed on it.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // Opens the feature again whenever the view model, the module or the current book changes.
    remember(viewModel, moduleAbbreviation, currentBookNumber) {
        // This runs during composition, so Open reaches the view model before any effect. It
        // carries the prefs of that moment, but a later prefs change alone does not re-open.
        viewModel.onEvent(
            RandomVerseUiEvent.Open(
                profilePrefs = profilePrefs,
                moduleAbbreviation = moduleAbbreviation,
                currentBookNumber = currentBookNumber
            )
        )
    }
    // Effects run after composition, so on entry this sends the same prefs right after Open, and
    // then once per change.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(RandomVerseUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    LaunchedEffect(viewModel) {
        // Collection lasts as long as this view model stays in composition. Navigation and prefs
        // writes happen only when the view model asks for them.
        viewModel.commands.collect { command ->
            when (command) {
                is RandomVerseUiCommand.UpdateProfilePrefs -> onProfilePrefsChanged(command.profilePrefs)
                RandomVerseUiCommand.OpenRandomVerse -> onOpenRandomVerse()
                RandomVerseUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Close is sent to each view model once, when it is replaced or the host leaves composition. A
    // module or book change re-sends Open without a Close.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(RandomVerseUiEvent.Close) }
    }
    RandomVerseScreen(
        state = state,
        profilePrefs = profilePrefs,
        onEvent = viewModel::onEvent,
        modifier = modifier
    )

    // The book-set overlay routes its results through view model events rather than straight to
    // the caller.
    state.bookSetFlowStart?.let { start ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = start,
            profilePrefs = profilePrefs,
            selection = state.preferences.bookSet,
            currentBookNumber = currentBookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = { content ->
                viewModel.onEvent(RandomVerseUiEvent.BookSetProfileContentChanged(content))
            },
            onDismiss = { viewModel.onEvent(RandomVerseUiEvent.CloseBookSetFlow) },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(RandomVerseUiEvent.BookSetApplied(selection, customBookSets))
            }
        )
    }

    val pickerReference = state.chapterPickerReference
    // Both the flag and the reference must be present. The local copy allows the null check to
    // smart-cast.
    if (state.showChapterPicker && pickerReference != null) {
        // Unlike the book-set overlay, prefs changes here go directly to the caller, bypassing the
        // view model.
        BiblePositionSelectionHost(
            dependencies = biblePositionSelection,
            hostSize = hostSize,
            moduleAbbreviation = moduleAbbreviation,
            currentReference = pickerReference,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onReferenceSelected = { reference ->
                viewModel.onEvent(RandomVerseUiEvent.ChapterPicked(reference))
            },
            onDismiss = { viewModel.onEvent(RandomVerseUiEvent.DismissChapterPicker) },
            autoJumpToVerseSelection = false,
            requireVerseSelection = false
        )
    }
}
