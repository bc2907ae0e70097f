/*
 * Hosts the picker that chooses which modules' cross references show in Bible text, switching
 * between a module list grouped by language and a book-set editor for one module. A single view
 * model built from the feature dependencies holds the state. The host sends it Open and
 * ProfilePrefsChanged events, collects its commands to pass updated prefs or a dismissal to the
 * caller, and sends Close when it leaves composition. While the state holds a book-set flow, the
 * book-set host takes the screen. Otherwise the module list is shown with a header checkbox and a
 * book-set chip under each checked module, and both branches report back to the same view model.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.di.CrossReferencesForVerseFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cross_references_for_verse_modules_in_bible_text
import ua.fenvovan.mp.shared.generated.resources.cross_references_in_bible_text_auto_show_same_abbreviation
import org.jetbrains.compose.resources.stringResource

@Composable
fun CrossReferencesInBibleTextModulesPickerHost(
    dependencies: CrossReferencesForVerseFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    bibleModuleAbbreviation: String,
    currentBookNumber: Int?,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed only on the dependencies instance, so new prefs or a new Bible module reuse the same
    // view model and its state instead of rebuilding it.
    val viewModel = remember(dependencies) {
        CrossReferencesInBibleTextModulesPickerViewModel(
            moduleCatalogRepository = dependencies.moduleCatalogRepository,
            moduleDataSource = dependencies.moduleDataSource,
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            bookAbbreviationResolver = dependencies.bookAbbreviationResolver
        )
    }
    val modulesSelectionViewModel = remember(dependencies) {
        // It is remembered above the book-set branch, so the module list keeps its state while the
        // book-set flow replaces it on screen.
        dependencies.modulesSelectionByLanguage.viewModel()
    }
    val state by viewModel.state.collectAsState()

    // Open is sent again when the Bible module abbreviation or the current book changes.
    // profilePrefs is read from the current composition but is not a key, so a change to the prefs
    // alone does not re-open the picker. The next effect handles that case.
    LaunchedEffect(viewModel, bibleModuleAbbreviation, currentBookNumber) {
        viewModel.onEvent(
            CrossReferencesInBibleTextModulesPickerUiEvent.Open(
                profilePrefs = profilePrefs,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                currentBookNumber = currentBookNumber
            )
        )
    }
    // Keeps the view model's copy of the prefs in step with the caller. It fires on the first
    // composition with the same prefs that Open carries, and again whenever the caller passes new
    // prefs.
    LaunchedEffect(viewModel, profilePrefs) {
        viewModel.onEvent(CrossReferencesInBibleTextModulesPickerUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // The host stores nothing itself. Prefs updates go out through onProfilePrefsChanged and come
    // back in as the profilePrefs parameter, which restarts the effect above. Collection lasts as
    // long as this view model stays remembered.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is CrossReferencesInBibleTextModulesPickerUiCommand.UpdateProfilePrefs -> {
                    onProfilePrefsChanged(command.profilePrefs)
                }
                // Dismiss comes only from the view model, so Confirm and Cancel close the picker
                // only if the view model answers them with this command.
                CrossReferencesInBibleTextModulesPickerUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Close is sent when the host leaves composition or when a new dependencies instance replaces
    // the view model.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(CrossReferencesInBibleTextModulesPickerUiEvent.Close)
        }
    }

    val bookSetFlow = state.bookSetFlow
    // A non-null flow holds the module abbreviation being edited and where the editor should
    // start. The module list is not composed meanwhile, but its selection view model is remembered
    // above this branch and keeps its state.
    if (bookSetFlow != null) {
        // Prefs changes made inside the book-set editor go to the view model rather than straight
        // to the caller. The preset for the current book is offered only when a current book
        // number is known.
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = bookSetFlow.start,
            profilePrefs = profilePrefs,
            selection = state.bookSetFor(bookSetFlow.abbreviation),
            currentBookNumber = state.currentBookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = { prefs ->
                viewModel.onEvent(CrossReferencesInBibleTextModulesPickerUiEvent.BookSetProfilePrefsChanged(prefs))
            },
            onDismiss = { viewModel.onEvent(CrossReferencesInBibleTextModulesPickerUiEvent.CloseBookSetFlow) },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(
                    CrossReferencesInBibleTextModulesPickerUiEvent.BookSetApplied(
                        selection = selection,
                        customBookSets = customBookSets
                    )
                )
            },
            showCurrentBookPreset = state.currentBookNumber != null
        )
    } else {
        val systemLocaleProvider = dependencies.systemLocaleProvider
        // Reads the system language once per provider instance instead of on every recomposition.
        val displayLanguageCode = remember(systemLocaleProvider) {
            systemLocaleProvider.systemLanguageCode()
        }
        // Modules, the starting exclusions and the loading flag all come from the view model's
        // state. Confirm hands back the excluded abbreviations picked in the list.
        ModulesSelectionByLanguageHost(
            dependencies = dependencies.modulesSelectionByLanguage,
            hostSize = hostSize,
            title = stringResource(Res.string.cross_references_for_verse_modules_in_bible_text),
            modules = state.modules,
            displayLanguageCode = displayLanguageCode,
            initiallyExcludedAbbreviations = state.initiallyExcludedAbbreviations,
            loading = state.loading,
            listHeaderContent = {
                SettingsCheckboxRow(
                    checked = state.autoShowingWithSameAbbreviation,
                    label = stringResource(Res.string.cross_references_in_bible_text_auto_show_same_abbreviation),
                    onCheckedChange = { enabled ->
                        viewModel.onEvent(
                            CrossReferencesInBibleTextModulesPickerUiEvent.AutoShowingWithSameAbbreviationChanged(enabled)
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = UiDimensions.spaceSm),
                    contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
                    textStyle = MaterialTheme.typography.bodyMedium
                )
            },
            moduleSupportingContent = { module, checked ->
                if (checked) {
                    // Shown only for checked modules, with the selection looked up by module
                    // abbreviation. Both callbacks open the book-set flow for that module: one
                    // starts at the set selector and the other goes straight to picking individual
                    // books.
                    BookSetSelectionChip(
                        selection = state.bookSetFor(module.abbreviation),
                        customBookSets = profilePrefs.bookSets.customBookSets,
                        currentBookNumber = state.currentBookNumber,
                        books = state.bookInfos,
                        onOpenSelector = {
                            viewModel.onEvent(
                                CrossReferencesInBibleTextModulesPickerUiEvent.OpenBookSetFlow(
                                    abbreviation = module.abbreviation,
                                    start = BookSetSelectionFlowStart.SELECTOR
                                )
                            )
                        },
                        onOpenIndividualBooks = {
                            viewModel.onEvent(
                                CrossReferencesInBibleTextModulesPickerUiEvent.OpenBookSetFlow(
                                    abbreviation = module.abbreviation,
                                    start = BookSetSelectionFlowStart.INDIVIDUAL
                                )
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = UiDimensions.spaceSm)
                    )
                }
            },
            viewModel = modulesSelectionViewModel,
            onConfirm = { excluded ->
                viewModel.onEvent(CrossReferencesInBibleTextModulesPickerUiEvent.Confirm(excluded))
            },
            onCancel = { viewModel.onEvent(CrossReferencesInBibleTextModulesPickerUiEvent.Cancel) }
        )
    }
}
