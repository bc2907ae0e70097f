/*
 * Shows the subheadings feature in Compose, driven by a view model built from the given
 * dependencies. Effects forward the request and profile prefs to the view model as events, relay
 * its commands to the caller's callbacks, and send Close when the host leaves composition. Which
 * UI appears depends on state: the settings picker first, then the book-set selection flow,
 * otherwise the subheadings screen.
 */
package ua.fenvovan.mp.feature.subheading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.SubheadingsFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

@Composable
fun SubheadingsHost(
    dependencies: SubheadingsFeatureDependencies,
    hostSize: IntSize,
    request: SubheadingsRequest,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onGoToReference: (BibleReference) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies, so the view model survives recomposition and is rebuilt only when a
    // different dependencies object arrives.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()

    // Open is re-sent on each new request and carries the prefs current at that moment.
    LaunchedEffect(request) {
        viewModel.onEvent(SubheadingsUiEvent.Open(request, profilePrefs))
    }
    // Also runs on first composition, then on every prefs change.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(SubheadingsUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // Collection restarts only if the view model instance changes.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is SubheadingsUiCommand.GoToReference -> onGoToReference(command.reference)
                is SubheadingsUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
            }
        }
    }
    // The Unit key means Close is sent once, when the host leaves composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.onEvent(SubheadingsUiEvent.Close) }
    }

    // Copied to a local so the null check below smart-casts it, which the delegated state property
    // would not allow.
    val bookSetFlowStart = state.bookSetFlowStart
    when {
        // Checked first, so settings win even while a book-set flow start is set.
        state.showSettings -> SubheadingsSettingsAndModulesPickerHost(
            dependencies = dependencies,
            hostSize = hostSize,
            bibleModuleAbbreviation = request.bibleModuleAbbreviation,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = { viewModel.onEvent(SubheadingsUiEvent.CloseSettings) },
        )
        bookSetFlowStart != null -> BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = bookSetFlowStart,
            profilePrefs = profilePrefs,
            selection = state.bookSet,
            currentBookNumber = request.currentBookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = { viewModel.onEvent(SubheadingsUiEvent.CloseBookSetFlow) },
            onSelectionApplied = { selection, sets ->
                viewModel.onEvent(SubheadingsUiEvent.BookSetApplied(selection, sets))
            },
        )
        else -> SubheadingsScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            onEvent = viewModel::onEvent,
            onDismiss = onDismiss,
        )
    }
}
