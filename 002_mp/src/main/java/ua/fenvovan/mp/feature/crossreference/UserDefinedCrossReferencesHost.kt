/*
 * Shows the user-defined cross-references feature by turning the request and profile preferences
 * into view-model events and rendering its screen while its state is open. The view model answers
 * with commands that are passed on to the caller's callbacks. Close is sent when the host leaves
 * composition.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.CrossReferencesForVerseFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

@Composable
fun UserDefinedCrossReferencesHost(
    dependencies: CrossReferencesForVerseFeatureDependencies,
    hostSize: IntSize,
    anchorWindowBounds: IntRect,
    request: UserDefinedCrossReferencesRequest,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onRefreshBibleWindows: () -> Unit,
    onOpenCrossReferencesForVerse: (CrossReferencesForVerseRequest) -> Unit,
    onGoToReference: (BibleReference) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept across recompositions; a new view model is made only when a different dependencies
    // object is passed.
    val viewModel = remember(dependencies) { dependencies.userDefinedViewModel() }
    val state by viewModel.state.collectAsState()

    // Sent again whenever the request changes, along with the prefs this composition captured.
    LaunchedEffect(request) { viewModel.onEvent(UserDefinedCrossReferencesUiEvent.Open(request, profilePrefs)) }

    // Also runs on first composition, so the prefs arrive both inside Open and as their own event.
    LaunchedEffect(profilePrefs) { viewModel.onEvent(UserDefinedCrossReferencesUiEvent.ProfilePrefsChanged(profilePrefs)) }

    LaunchedEffect(viewModel) {
        // Runs for as long as this view model is current, passing each command to the matching
        // callback.
        viewModel.commands.collect { command ->
            when (command) {
                is UserDefinedCrossReferencesUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
                UserDefinedCrossReferencesUiCommand.RefreshBibleWindows -> onRefreshBibleWindows()
                is UserDefinedCrossReferencesUiCommand.OpenCrossReferencesForVerse -> onOpenCrossReferencesForVerse(command.request)
                is UserDefinedCrossReferencesUiCommand.GoToReference -> onGoToReference(command.reference)
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose { viewModel.onEvent(UserDefinedCrossReferencesUiEvent.Close) }
    }

    // The screen is composed only while state.open is true.
    if (state.open) {
        UserDefinedCrossReferencesScreen(
            hostSize = hostSize,
            anchorWindowBounds = anchorWindowBounds,
            state = state,
            controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
            onEvent = viewModel::onEvent,
            onDismiss = onDismiss,
        )
    }
}
