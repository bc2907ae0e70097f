/*
 * Shows the Bible position picker as an entry popup, feeding caller inputs to a view model as
 * events and turning its commands back into callbacks; leaving composition sends Close.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import ua.fenvovan.mp.di.BiblePositionSelectionFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

@Composable
fun BiblePositionEntryHost(
    dependencies: BiblePositionSelectionFeatureDependencies,
    moduleAbbreviation: String,
    currentReference: BibleReference,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onReferenceSelected: (BibleReference) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on dependencies, so recomposition reuses the view model; a new one is built only when
    // the holder changes.
    val viewModel = remember(dependencies) { dependencies.viewModel() }

    // Keyed only on the module abbreviation, so changing currentReference or profilePrefs alone
    // does not reopen; those reach Open only when the module changes.
    LaunchedEffect(moduleAbbreviation) {
        viewModel.onEvent(
            BiblePositionSelectionUiEvent.Open(
                moduleAbbreviation = moduleAbbreviation,
                currentReference = currentReference,
                profilePrefs = profilePrefs,
                entryPopup = true
            )
        )
    }

    val state by viewModel.state.collectAsState()

    // Runs on the first composition too, and again whenever the caller's prefs change.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(BiblePositionSelectionUiEvent.SyncProfileContent(profilePrefs))
    }

    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is BiblePositionSelectionUiCommand.ReferenceSelected -> {
                    onReferenceSelected(command.reference)
                    // The selection is reported before dismissal.
                    onDismiss()
                }

                is BiblePositionSelectionUiCommand.UpdateProfileContent -> {
                    onProfilePrefsChanged(command.content)
                }
            }
        }
    }

    // With the Unit key, Close is sent once, when the host leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(BiblePositionSelectionUiEvent.Close)
        }
    }

    BiblePositionEntryScreen(
        state = state,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss
    )
}
