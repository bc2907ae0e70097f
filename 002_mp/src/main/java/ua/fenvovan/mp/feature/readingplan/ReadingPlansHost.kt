/*
 * Hosts the reading plans feature inside a parent overlay and connects its view model to the
 * caller's callbacks. Caller inputs (profile prefs, module, language, overlay visibility) go in as
 * view model events. View model commands come back out as caller callbacks. The collected state
 * picks which screen is drawn. The view model is cleared when the host leaves composition.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.di.ReadingPlansFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

/**
 * Composable root of the reading plans feature: shows the book set selection flow while the
 * editor has one open, otherwise the reading plans screen.
 */
@Composable
fun ReadingPlansHost(
    dependencies: ReadingPlansFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    moduleAbbreviation: String,
    isTopOverlay: Boolean = true,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onItemSelected: (BibleReference, ReadingPlanItem, Boolean) -> Unit,
    onDownloadMorePlans: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A change of dependencies creates a new view model, which restarts every effect and the Open
    // event keyed on it.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    // The system language is read only when the profile's localization language changes, not on
    // every recomposition.
    val preferredLanguage = remember(profilePrefs.localizationLanguage) {
        profilePrefs.appLocalizationLanguage(dependencies.systemLocaleProvider.systemLanguageCode())
    }
    // Computed once for the host's lifetime; if the formatter's date fails validation, a fixed
    // fallback date is used so Open always gets a valid ISO date.
    val today = remember {
        dependencies.dateTimeFormatter.currentLocalDateIso()
            .takeIf(IsoCalendarDates::isValid)
            ?: IsoCalendarDates.format(2026, 1, 1)
    }
    // Runs during composition, before state is collected. It fires again only when the view model,
    // module or language changes, using the profile prefs and date from that moment.
    remember(viewModel, moduleAbbreviation, preferredLanguage) {
        viewModel.onEvent(
            ReadingPlansUiEvent.Open(
                profilePrefs = profilePrefs,
                moduleAbbreviation = moduleAbbreviation,
                preferredLanguage = preferredLanguage,
                todayIso = today,
            ),
        )
    }
    val state by viewModel.state.collectAsState()

    // Also fires on first composition, so Open is immediately followed by a ProfilePrefsChanged
    // carrying the same prefs.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(ReadingPlansUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // Installed plans are refreshed on first composition when on top, and again each time the host
    // returns to the top.
    LaunchedEffect(isTopOverlay) {
        if (isTopOverlay) {
            viewModel.onEvent(ReadingPlansUiEvent.RefreshInstalled)
        }
    }

    // Commands are collected for as long as this view model lives; each one maps to exactly one
    // caller callback.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                ReadingPlansUiCommand.Dismiss ->
                    onDismiss()
                ReadingPlansUiCommand.OpenReadingPlanModuleManagement ->
                    onDownloadMorePlans()
                is ReadingPlansUiCommand.NavigateToItem ->
                    onItemSelected(command.reference, command.item, command.jumpToBeginning)
                is ReadingPlansUiCommand.UpdateProfileContent ->
                    onProfilePrefsChanged(command.content)
            }
        }
    }
    // Keyed on Unit, so clear runs only when the host leaves composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.clear() }
    }

    val editor = state.editor
    val bookSetFlowStart = editor?.bookSetFlowStart
    // The book set flow needs both an open editor and a flow start; either being null falls back
    // to the plans screen.
    if (editor != null && bookSetFlowStart != null) {
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = bookSetFlowStart,
            profilePrefs = profilePrefs,
            selection = editor.bookSet,
            currentBookNumber = editor.currentBookNumber,
            books = editor.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = { viewModel.onEvent(ReadingPlansUiEvent.EditorCloseBookSetFlow) },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(
                    ReadingPlansUiEvent.EditorBookSetApplied(
                        selection = selection,
                        customBookSets = customBookSets,
                    ),
                )
            },
        )
    } else {
        // Dismissal from the screen goes straight to the caller, while the book set flow's
        // dismissal only closes that flow in the view model.
        ReadingPlansScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            onEvent = viewModel::onEvent,
            onDismiss = onDismiss,
        )
    }
}
