package ua.fenvovan.mp.feature.commentary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.CommentaryForVerseFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

@Composable
fun CommentariesInBibleTextModulesPickerHost(
    dependencies: CommentaryForVerseFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    bibleModuleAbbreviation: String,
    currentBookNumber: Int?,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies, so a new dependencies object builds a fresh view model, and the
    // previous view model's state is not carried over.
    val viewModel = remember(dependencies) {
        CommentariesInBibleTextViewModel(
            moduleCatalogRepository = dependencies.moduleCatalogRepository,
            moduleDataSource = dependencies.moduleDataSource,
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            bookAbbreviationResolver = dependencies.bookAbbreviationResolver,
        )
    }
    val state by viewModel.state.collectAsState()

    // Open is re-sent only when the view model, module or book changes. It reads profilePrefs as
    // they are at that moment, and later preference changes arrive through the effect below.
    LaunchedEffect(viewModel, bibleModuleAbbreviation, currentBookNumber) {
        viewModel.onEvent(
            CommentariesInBibleTextUiEvent.Open(
                profilePrefs = profilePrefs,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                currentBookNumber = currentBookNumber,
            ),
        )
    }

    // This also fires on first composition, so the view model receives these prefs right after
    // Open.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(CommentariesInBibleTextUiEvent.ProfilePrefsChanged(profilePrefs))
    }

    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is CommentariesInBibleTextUiCommand.UpdateProfilePrefs -> {
                    onProfilePrefsChanged(command.profilePrefs)
                }

                CommentariesInBibleTextUiCommand.Dismiss -> {
                    onDismiss()
                }
            }
        }
    }

    // Keyed on the view model, so Close is sent when the view model is replaced or the host leaves
    // composition. It goes to the view model that is being left.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(CommentariesInBibleTextUiEvent.Close)
        }
    }

    // While a row's book set is being edited, the book set picker replaces the list.
    val bookSetPicker = state.bookSetFlow
    // If no item matches the flow's itemId, editingRow is null and the list is shown instead of
    // the picker.
    val editingRow = bookSetPicker?.let { flow -> state.items.firstOrNull { item -> item.id == flow.itemId } }

    if (bookSetPicker != null && editingRow != null) {
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = bookSetPicker.start,
            profilePrefs = profilePrefs,
            selection = editingRow.entry.bookSet,
            currentBookNumber = state.currentBookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = { updatedPrefs ->
                viewModel.onEvent(CommentariesInBibleTextUiEvent.BookSetProfilePrefsChanged(updatedPrefs))
            },
            onDismiss = {
                viewModel.onEvent(CommentariesInBibleTextUiEvent.CloseBookSetFlow)
            },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(CommentariesInBibleTextUiEvent.BookSetApplied(selection, customBookSets))
            },
        )
        // Returning here keeps the list screen from composing while the picker is shown.
        return
    }

    CommentariesInBibleTextScreen(
        hostSize = hostSize,
        state = state,
        profilePrefs = profilePrefs,
        onEvent = viewModel::onEvent,
    )
}
