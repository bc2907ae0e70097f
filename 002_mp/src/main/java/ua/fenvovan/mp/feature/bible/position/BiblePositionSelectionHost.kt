/*
 * Hosts the Bible position selection panel and ties its view model's lifetime to the composition.
 * On entry it sends a single Open event, passing a resume snapshot that rememberSaveable keeps
 * across recreation. After each composition where books are loaded and no entry popup is showing,
 * it refreshes that snapshot from the current state. View model commands go out to the caller's
 * callbacks, and a Close event is sent when the host leaves the composition. ResumeSaver turns the
 * snapshot into an eight-item list for saved state.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.BiblePositionSelectionFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

@Composable
fun BiblePositionSelectionHost(
    dependencies: BiblePositionSelectionFeatureDependencies,
    hostSize: IntSize,
    moduleAbbreviation: String,
    currentReference: BibleReference,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onReferenceSelected: (BibleReference) -> Unit,
    onDismiss: () -> Unit,
    autoJumpToVerseSelection: Boolean = false,
    requireVerseSelection: Boolean = true,
) {
    // A new view model is created only when a different dependencies instance is passed in.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    // This is null on the first entry; after recreation it holds the last snapshot that
    // ResumeSaver restored.
    var savedResume: BiblePositionSelectionUiEvent.Open.Resume? by
        rememberSaveable(stateSaver = ResumeSaver) { mutableStateOf(null) }

    // The open request is sent during composition, keyed only on the viewModel and the module.
    // Later profile changes reach the viewModel through the sync effect below, and the resume
    // snapshot is kept up to date by the side effect.
    @Suppress("UnusedExpression")
    remember(viewModel, moduleAbbreviation) {
        // savedResume is read at this moment, so a recreated host passes its restored position and
        // keypad input into Open.
        viewModel.onEvent(
            BiblePositionSelectionUiEvent.Open(
                moduleAbbreviation = moduleAbbreviation,
                currentReference = currentReference,
                profilePrefs = profilePrefs,
                autoJumpToVerseSelection = autoJumpToVerseSelection,
                requireVerseSelection = requireVerseSelection,
                resume = savedResume,
            ),
        )
    }
    val state by viewModel.state.collectAsState()
    SideEffect {
        // Loading and entry-popup states are skipped, so a passing state never overwrites the last
        // usable resume snapshot.
        if (!state.booksLoading && !state.entryPopup) {
            savedResume =
                BiblePositionSelectionUiEvent.Open.Resume(
                    moduleAbbreviation = state.moduleAbbreviation,
                    browseStep = state.browseStep,
                    bookNumber = state.selectedBookNumber,
                    chapterNumber = state.selectedChapterNumber,
                    verseNumber = state.selectedVerseNumber,
                    keypadChapterDigits = state.keypadChapterDigits,
                    keypadVerseDigits = state.keypadVerseDigits,
                    keypadPhase = state.keypadPhase,
                )
        }
    }
    // Once set, this stays true for the life of the host, so a later reload that sets booksLoading
    // again keeps the screen up.
    var hasPresented by remember { mutableStateOf(false) }
    if (!state.booksLoading) hasPresented = true

    // Profile changes are synced into the open panel without reopening it.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(BiblePositionSelectionUiEvent.SyncProfileContent(profilePrefs))
    }
    LaunchedEffect(viewModel) {
        // The reference is delivered before onDismiss runs, so the caller has it before the host
        // is torn down.
        viewModel.commands.collect { command ->
            when (command) {
                is BiblePositionSelectionUiCommand.ReferenceSelected -> {
                    onReferenceSelected(command.reference)
                    onDismiss()
                }
                is BiblePositionSelectionUiCommand.UpdateProfileContent ->
                    onProfilePrefsChanged(command.content)
            }
        }
    }
    // Keyed on Unit, so Close is sent only when the host leaves the composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.onEvent(BiblePositionSelectionUiEvent.Close) }
    }

    // Nothing is drawn until the first book load finishes, so an empty panel is never shown.
    if (!hasPresented) return
    BiblePositionSelectionScreen(
        hostSize = hostSize,
        state = state,
        profilePrefs = profilePrefs,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}

/**
 * The order of values in save must match the indices that restore reads.
 */
private val ResumeSaver: Saver<BiblePositionSelectionUiEvent.Open.Resume?, Any> =
    listSaver(
        save = { resume ->
            if (resume == null) {
                // An empty list has size 0, below 8, so restore turns it back into null.
                emptyList()
            } else {
                listOf(
                    resume.moduleAbbreviation,
                    resume.browseStep.name,
                    resume.bookNumber,
                    resume.chapterNumber,
                    resume.verseNumber,
                    resume.keypadChapterDigits,
                    resume.keypadVerseDigits,
                    resume.keypadPhase.name,
                )
            }
        },
        restore = { values ->
            if (values.size < 8) {
                // A list with fewer than eight values restores no snapshot, and Open then starts
                // without a resume.
                null
            } else {
                // Chapter and verse may be null. The enums are stored by name and rebuilt with
                // valueOf.
                BiblePositionSelectionUiEvent.Open.Resume(
                    moduleAbbreviation = values[0] as String,
                    browseStep = BrowseStep.valueOf(values[1] as String),
                    bookNumber = values[2] as Int,
                    chapterNumber = values[3] as Int?,
                    verseNumber = values[4] as Int?,
                    keypadChapterDigits = values[5] as String,
                    keypadVerseDigits = values[6] as String,
                    keypadPhase = KeypadNumberPart.valueOf(values[7] as String),
                )
            }
        },
    )
