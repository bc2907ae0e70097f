/*
 * Hosts the composite Bible modules feature by creating a view model from the injected
 * dependencies, sending it UI events and rendering its state. Parent-owned profile preferences
 * flow in as events, and view model commands flow back out through the onProfilePrefsChanged,
 * onBack and onDismiss callbacks. While a book-set flow points at an existing editor row, the
 * book-set selection host replaces the main screen; otherwise the screen is shown. A delete
 * confirmation dialog is layered on top whenever an abbreviation is pending deletion.
 */
package ua.fenvovan.mp.feature.module.composite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

@Composable
fun CompositeBibleModulesHost(
    dependencies: ModuleManagementDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The view model is rebuilt only when the dependencies instance changes, so its state survives
    // recompositions triggered by new prefs or host size.
    val viewModel = remember(dependencies) {
        CompositeBibleModulesViewModel(
            moduleCatalogRepository = dependencies.moduleCatalogRepository,
            moduleDataSource = dependencies.bibleModuleRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            bookAbbreviationResolver = dependencies.bookAbbreviationResolver,
        )
    }
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so Open is sent once per entry into composition.
    LaunchedEffect(Unit) {
        viewModel.onEvent(CompositeBibleModulesUiEvent.Open(profilePrefs))
    }

    // This also fires on the first composition, so the initial prefs arrive through both Open and
    // ProfilePrefsChanged.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(CompositeBibleModulesUiEvent.ProfilePrefsChanged(profilePrefs))
    }

    // Keyed on the view model, so a rebuilt view model gets a fresh collector and the old
    // collection is cancelled.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is CompositeBibleModulesUiCommand.UpdateProfilePrefs -> onProfilePrefsChanged(command.profilePrefs)
                CompositeBibleModulesUiCommand.NavigateBack -> onBack()
                CompositeBibleModulesUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    // Close is sent when this host leaves composition, which pairs it with the single Open above.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(CompositeBibleModulesUiEvent.Close)
        }
    }

    val bookSetFlow = state.bookSetFlow
    // If the flow's item id matches no editor item, editingRow is null and the main screen is
    // shown instead.
    val editingRow = bookSetFlow?.let { flow ->
        state.editor?.items?.firstOrNull { it.id == flow.itemId }
    }
    if (bookSetFlow != null && editingRow != null) {
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = bookSetFlow.start,
            profilePrefs = profilePrefs,
            selection = editingRow.component.bookSet,
            currentBookNumber = null,
            books = state.bookInfos,
            onProfilePrefsChanged = { updated ->
                viewModel.onEvent(CompositeBibleModulesUiEvent.BookSetProfilePrefsChanged(updated))
            },
            onDismiss = {
                viewModel.onEvent(CompositeBibleModulesUiEvent.CloseBookSetFlow)
            },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(
                    CompositeBibleModulesUiEvent.BookSetApplied(
                        selection = selection,
                        customBookSets = customBookSets,
                    )
                )
            },
            showCurrentBookPreset = false,
        )
    } else {
        CompositeBibleModulesScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            onEvent = viewModel::onEvent,
        )
    }

    // This is emitted after either branch, so the dialog appears over the book-set host as well as
    // the screen.
    state.pendingDeleteAbbreviation?.let { abbreviation ->
        CompositeBibleModuleDeleteConfirmDialog(
            pendingDeleteAbbreviation = abbreviation,
            onEvent = viewModel::onEvent,
        )
    }
}
