/*
 * Shows where Strong numbers are used, as a Compose host around a view model built from the
 * feature dependencies. Caller parameters become view-model events through keyed effects, and
 * commands from the view model go back out through caller callbacks. Output takes one of two
 * forms: the book-set selection flow replaces everything while state.bookSetFlowStart is non-null;
 * otherwise the usage screen is shown, with the topic editor and share settings dialogs on top
 * when their state flags are set. Sharing preferences come from profilePrefs and the two set ids,
 * and they feed both the view model and the sharing dialog.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.di.StrongNumberUsageFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.share_verses_subject

/**
 * Only the topic, module and reference reopen the query. Appearance and profile changes are sent
 * as separate events, and the host returns no value.
 */
@Composable
fun StrongNumberUsageHost(
    dependencies: StrongNumberUsageFeatureDependencies,
    hostSize: IntSize,
    strongTopic: String,
    currentBibleModuleAbbreviation: String,
    currentBibleReference: BibleReference?,
    profilePrefs: ProfilePrefs,
    dictionaryTopicHistories: List<SavedPairedTopicNavigationHistory>,
    contentScalePercentage: Int = 100,
    copyingSetId: String,
    sharingSetId: String,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onVersesSharingPreferencesChanged: (
        VersesSharingPreferences,
        VersesSharingAction
    ) -> Unit,
    onNavigateToVerse: (String, BibleReference) -> Unit,
    onOpenVersesInDifferentModules: (VersesInDifferentModulesRequest) -> Unit,
    onDownloadMoreModules: () -> Unit,
    onClearStrongNumberEntryHistory: () -> Unit,
    onRememberStrongNumberEntry: (String) -> Unit,
    onDismiss: () -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = {}
) {
    // Keyed on the dependencies instance, so recomposition keeps the same view model, and a new
    // one is built only when a different dependencies object is passed.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    // Each new state value from the view model recomposes the host, which redraws the screen and
    // re-checks the dialog flags below.
    val state by viewModel.state.collectAsState()
    val shareSubject = stringResource(Res.string.share_verses_subject)
    // This is recomputed on every composition, but it is sent only inside Open. A locale change
    // alone therefore does not reach the view model until one of the Open effect's keys changes.
    val uiLanguageCode = LanguageCodes.primary(Locale.current.toLanguageTag())
    // A new preferences object is built only when one of the three keys changes, which in turn
    // restarts the sync effect below and gives the sharing dialog fresh values.
    val sharingPreferences = remember(profilePrefs, copyingSetId, sharingSetId) {
        VersesSharingPreferences.fromProfilePrefs(
            content = profilePrefs,
            copyingSetId = copyingSetId,
            sharingSetId = sharingSetId
        )
    }
    // This also runs on first composition, so the view model receives the sharing preferences even
    // if they never change afterwards.
    LaunchedEffect(viewModel, sharingPreferences) {
        viewModel.onEvent(StrongNumberUsageUiEvent.SyncVersesSharingPreferences(sharingPreferences))
    }
    val appearanceStyle = LocalAppearanceStyle.current
    // This is rebuilt on every composition. The effect keyed on it restarts only when the new
    // value is not equal to the previous one.
    val appearance = StrongNumberUsageAppearance(
        appearanceStyle = appearanceStyle,
        useNightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT,
        contentScalePercentage = contentScalePercentage
    )
    // Merges the paired topic histories with the saved Strong-usage entry history for the editor
    // dialog. The list is recomputed only when one of those two inputs changes.
    val entryHistoryItems = remember(
        dictionaryTopicHistories,
        profilePrefs.dictionary.strongUsage.entryHistory
    ) {
        StrongNumberEntryHistory.collect(
            dictionaryTopicHistories,
            profilePrefs.dictionary.strongUsage.entryHistory
        )
    }

    // Restarts only when the view model, topic, module, reference or resolved share subject changes. Later
    // appearance and profile changes go through their own effects below rather than reopening the
    // query.
    LaunchedEffect(
        viewModel,
        strongTopic,
        currentBibleModuleAbbreviation,
        currentBibleReference,
        shareSubject
    ) {
        // Each topic returned by parseTopics is passed to onRememberStrongNumberEntry, one call
        // per topic, before Open is sent.
        StrongNumberUsageQuery.parseTopics(strongTopic)
            .forEach(onRememberStrongNumberEntry)
        // Open carries profilePrefs and appearance as they were when this effect launched. Later
        // values arrive through the AppearanceChanged and ProfilePrefsChanged effects.
        viewModel.onEvent(
            StrongNumberUsageUiEvent.Open(
                profilePrefs = profilePrefs,
                strongTopic = strongTopic,
                currentBibleModuleAbbreviation = currentBibleModuleAbbreviation,
                currentBibleReference = currentBibleReference,
                appearance = appearance,
                shareSubject = shareSubject,
                uiLanguageCode = uiLanguageCode
            )
        )
    }
    LaunchedEffect(appearance) {
        viewModel.onEvent(StrongNumberUsageUiEvent.AppearanceChanged(appearance))
    }
    // This also fires on first composition, so the view model gets ProfilePrefsChanged with the
    // same prefs that were sent in Open.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(StrongNumberUsageUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    LaunchedEffect(viewModel) {
        // The collector is built once per view model, so the callbacks captured at launch are the
        // ones it invokes for the rest of that view model's lifetime.
        viewModel.commands.collect(
            StrongNumberUsageCommandCollector(
                onNavigateToVerse = onNavigateToVerse,
                onOpenVersesInDifferentModules = onOpenVersesInDifferentModules,
                onProfilePrefsChanged = onProfilePrefsChanged,
                onVersesSharingPreferencesChanged = onVersesSharingPreferencesChanged,
                onDownloadMoreModules = onDownloadMoreModules,
            ),
        )
    }
    // With a Unit key this is set up once. When the host leaves composition, the view model is
    // told to close the book-set flow.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(StrongNumberUsageUiEvent.CloseBookSetFlow)
        }
    }

    // While a flow start is present, the selection host is the only output. Its profile changes,
    // dismissal and applied selection all go to the view model rather than to the caller.
    state.bookSetFlowStart?.let { start ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = start,
            profilePrefs = profilePrefs,
            selection = state.bookSet,
            currentBookNumber = currentBibleReference?.bookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = { content ->
                viewModel.onEvent(StrongNumberUsageUiEvent.BookSetProfileContentChanged(content))
            },
            onDismiss = {
                viewModel.onEvent(StrongNumberUsageUiEvent.CloseBookSetFlow)
            },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(
                    StrongNumberUsageUiEvent.BookSetApplied(
                        selection = selection,
                        customBookSets = customBookSets
                    )
                )
            }
        )
        // Returning here skips the usage screen and both dialogs for this composition.
        return
    }

    StrongNumberUsageScreen(
        hostSize = hostSize,
        state = state,
        profilePrefs = profilePrefs,
        currentBookNumber = currentBibleReference?.bookNumber,
        htmlBaseUrl = dependencies.htmlBaseUrl,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
        contentScalePercentage = contentScalePercentage,
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated
    )

    if (state.showTopicEditor) {
        // The editor starts from the view model's current topic and AND option. Cognate
        // suggestions are fetched from the view model for each number the dialog asks about.
        StrongNumberEntryDialog(
            initialTopic = state.strongTopic,
            initialCombineWithAnd = state.options.combineTopicsWithAnd,
            historyItems = entryHistoryItems,
            cognateProvider = { strongNumber ->
                viewModel.spaceSeparatedCognateStrongNumbersForFirst(strongNumber)
            },
            onDismiss = {
                viewModel.onEvent(StrongNumberUsageUiEvent.CloseTopicEditor)
            },
            onConfirm = { editedStrongTopic, combineTopicsWithAnd ->
                viewModel.onEvent(
                    StrongNumberUsageUiEvent.StrongNumberUsageByAndChanged(
                        combineTopicsWithAnd
                    )
                )
                viewModel.onEvent(
                    StrongNumberUsageUiEvent.TopicEdited(
                        topic = editedStrongTopic
                    )
                )
            },
            onClearHistory = {
                onClearStrongNumberEntryHistory()
                viewModel.onEvent(StrongNumberUsageUiEvent.ClearEntryHistory)
            },
            onRememberStrongNumber = onRememberStrongNumberEntry
        )
    }

    if (state.showShareSettings) {
        // Out-of-range indexes are dropped and selection order is kept. For example,
        // selectedIndexes [5, 1] over three items gives [items[1]], and the anchor is items[1].
        // With no valid selection, the anchor falls back to the first item, or null if the list is
        // empty.
        val selectedVerseItems = state.selectedIndexes.mapNotNull { index -> state.items.getOrNull(index) }
        val anchorVerseItem = selectedVerseItems.firstOrNull() ?: state.items.firstOrNull()
        Dialog(
            onDismissRequest = { viewModel.onEvent(StrongNumberUsageUiEvent.CloseShareSettings) },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The reference is taken from the anchor item, then the caller's current
                // reference, then a fixed reference when neither exists.
                val sharingReference = anchorVerseItem?.reference
                    ?: currentBibleReference
                    ?: BibleReference(bookNumber = 10, chapterNumber = 1, verseNumber = 1)
                // Both book fields use the anchor's short name and are empty when there is no
                // anchor item.
                val sharingWindowState = BibleWindowState(
                    moduleAbbreviation = state.bibleModuleAbbreviation,
                    currentReference = sharingReference,
                    bookAbbreviation = anchorVerseItem?.bookShortName.orEmpty(),
                    bookTitle = anchorVerseItem?.bookShortName.orEmpty()
                )
                // The only module option is the view model's module, and the list is empty when
                // that abbreviation is blank. Preference changes go straight to the caller with
                // the middle argument dropped, while the primary action sends the chosen
                // preferences to the view model.
                VersesSharingHost(
                    dependencies = dependencies.versesSharing,
                    hostSize = hostSize,
                    mode = VersesSharingDialogMode.SHARE,
                    context = VersesSharingDialogContext.SEARCH_LIST,
                    windowState = sharingWindowState,
                    preferences = sharingPreferences,
                    expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
                    moduleAbbreviationOptions = listOf(state.bibleModuleAbbreviation).filter(String::isNotBlank),
                    onPreferencesChanged = { preferences, _, action ->
                        onVersesSharingPreferencesChanged(preferences, action)
                    },
                    onPrimaryAction = { preferences, _ ->
                        viewModel.onEvent(StrongNumberUsageUiEvent.ShareSettingsApplied(preferences))
                    },
                    onDismiss = { viewModel.onEvent(StrongNumberUsageUiEvent.CloseShareSettings) },
                )
            }
        }
    }
}
