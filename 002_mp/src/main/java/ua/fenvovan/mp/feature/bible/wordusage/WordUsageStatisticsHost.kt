/*
 * Hosts the word usage statistics screen: it builds a view model, feeds it events, and turns the
 * commands it emits into the caller's callbacks. The view model is opened with the current prefs,
 * module and book, told about later prefs changes, and closed when it leaves composition. The host
 * also builds a label function for Strong numbers from the current showing settings. It overlays
 * the settings dialog and the book set flow whenever the view model's state asks for them.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.WordUsageStatisticsFeatureDependencies
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProvider
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.strong.StrongNumberShowingSettingsDialog
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

@Composable
fun WordUsageStatisticsHost(
    dependencies: WordUsageStatisticsFeatureDependencies,
    hostSize: IntSize,
    moduleAbbreviation: String,
    currentBookNumber: Int?,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onOpenStrongNumberUsage: (String) -> Unit,
    onOpenDictionaryTopic: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // One view model per dependencies instance; a new dependencies object yields a fresh view
    // model and restarts every effect keyed on it.
    val viewModel = remember(dependencies) { dependencies.viewModel() }

    // Sends Open during composition, once per view model, module and book combination;
    // profilePrefs is not a key, so a prefs change alone never reopens.
    remember(viewModel, moduleAbbreviation, currentBookNumber) {
        viewModel.onEvent(WordUsageStatisticsUiEvent.Open(profilePrefs, moduleAbbreviation, currentBookNumber))
    }

    val state by viewModel.state.collectAsState()

    // Also runs on the first composition, so ProfilePrefsChanged follows Open with the same prefs.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(WordUsageStatisticsUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // Commands are collected for as long as this view model stays in composition, and each one is
    // forwarded to the matching caller callback.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is WordUsageStatisticsUiCommand.UpdateProfilePrefs -> onProfilePrefsChanged(command.profilePrefs)
                is WordUsageStatisticsUiCommand.OpenStrongNumberUsage -> onOpenStrongNumberUsage(command.topic)
                is WordUsageStatisticsUiCommand.OpenDictionaryTopic -> onOpenDictionaryTopic(command.moduleAbbreviation, command.topic)
                WordUsageStatisticsUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Close is sent when the host leaves composition or when the view model is replaced.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(WordUsageStatisticsUiEvent.Close) }
    }

    // The replacement provider depends on the Strong number showing settings,
    // so it is recreated whenever those settings change.
    var strongNumberReplacementProvider by remember { mutableStateOf<StrongNumberReplacementProvider?>(null) }
    val strongShowing = profilePrefs.bible.strongShowing
    // Keyed on the settings value; until this first runs the provider is null, so every label
    // falls back to the bare topic.
    LaunchedEffect(strongShowing) {
        strongNumberReplacementProvider = dependencies.strongNumberReplacementProviderFactory
            .createForSettings(profilePrefs.bible.strongShowing)
    }
    val showNumberItself = profilePrefs.bible.strongShowing.showNumberItself
    // For example, topic "G25" with replacement " love " gives "G25 · love" (hair spaces) when
    // showNumberItself is set, else "love"; a replacement of "25", a blank one or a null provider
    // gives "G25".
    val strongNumberLabel: (String) -> String = remember(strongNumberReplacementProvider, showNumberItself) {
        { topic ->
            val replacement = strongNumberReplacementProvider
                ?.getReplacement(topic, true)
                ?.trim()
                .orEmpty()
            // A purely numeric replacement carries no description.
            val description = replacement.takeUnless { it.all(Char::isDigit) }.orEmpty()
            when {
                description.isEmpty() -> topic
                showNumberItself -> "$topic\u200A·\u200A$description"
                else -> description
            }
        }
    }

    // shareText swaps argument order: the screen passes subject first, textShare takes text first.
    WordUsageStatisticsScreen(
        hostSize = hostSize,
        state = state,
        customBookSets = profilePrefs.bookSets.customBookSets,
        strongNumberLabel = strongNumberLabel,
        shareText = { subject, text -> dependencies.textShare.shareText(text, subject) },
        onEvent = viewModel::onEvent
    )
    // Setting changes bypass the view model and go straight to the caller's prefs; only closing
    // the dialog is reported to the view model.
    if (state.strongNumberShowingSettingsOpen) {
        StrongNumberShowingSettingsDialog(
            settings = strongShowing,
            replacementLexiconSelector = dependencies.strongReplacementLexiconSelector,
            onSettingsChange = { settings ->
                onProfilePrefsChanged(profilePrefs.copy(bible = profilePrefs.bible.copy(strongShowing = settings)))
            },
            onDismiss = { viewModel.onEvent(WordUsageStatisticsUiEvent.CloseStrongNumberShowingSettings) }
        )
    }
    // The flow is shown while bookSetFlowStart is non-null, and its prefs changes are sent to the
    // view model instead of to onProfilePrefsChanged.
    state.bookSetFlowStart?.let { start ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = start,
            profilePrefs = profilePrefs,
            selection = state.bookSet,
            currentBookNumber = currentBookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = { updated -> viewModel.onEvent(WordUsageStatisticsUiEvent.BookSetProfilePrefsChanged(updated)) },
            onDismiss = { viewModel.onEvent(WordUsageStatisticsUiEvent.CloseBookSetFlow) },
            onSelectionApplied = { bookSet, customBookSets ->
                viewModel.onEvent(WordUsageStatisticsUiEvent.BookSetApplied(bookSet, customBookSets))
            }
        )
    }
}
