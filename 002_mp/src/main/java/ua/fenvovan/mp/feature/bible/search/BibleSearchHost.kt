/*
 * Runs the Bible search feature as a composable host around a view model taken from the
 * dependencies. It sends Open once for each view model and keeps the view model in step through
 * effects that push sharing preferences and display options. It also forwards the view model's
 * commands to the caller's callbacks and sends Close when the view model is replaced or the host
 * leaves composition. On each composition, at most one modal flow is drawn instead of the search
 * screen, chosen in a fixed priority. The share dialog is the exception: it is drawn on top of the
 * screen. A private picker loads the installed Bible modules so the user can exclude some from the
 * search.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.di.BibleSearchFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProvider
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonHost
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetSelectionPurpose
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.feature.help.SitePage
import ua.fenvovan.mp.feature.help.rememberSitePageOpener
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.share_verses_subject
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageHost
import ua.fenvovan.mp.shared.generated.resources.bible_search_selected_modules_title

@Composable
fun BibleSearchHost(
    dependencies: BibleSearchFeatureDependencies,
    hostSize: IntSize,
    currentModuleAbbreviation: String,
    currentBibleReference: BibleReference?,
    profilePrefs: ProfilePrefs,
    copyingSetId: String,
    sharingSetId: String,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    onVerseSelected: (String, BibleReference) -> Unit,
    onOpenVersesInDifferentModules: (VersesInDifferentModulesRequest) -> Unit,
    onDismiss: () -> Unit,
    keepAliveNotificationMessage: String? = "Searching in Bible…",
    initialQuery: String? = "",
    openSettings: Boolean = false,
) {
    val colors = interfaceStyleColors()
    // A new view model is created only when a different dependencies object arrives; the
    // DisposableEffect below then sends Close to the old one.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val shareSubject = stringResource(Res.string.share_verses_subject)
    // remember runs this block during composition, and only when viewModel changes, so Open is
    // sent once per view model before its state is collected. The parameters are read only at that
    // moment: later changes to currentBibleReference or initialQuery are not sent again by this
    // block.
    remember(viewModel) {
        viewModel.onEvent(
            BibleSearchUiEvent.Open(
                profilePrefs = profilePrefs,
                currentModuleAbbreviation = currentModuleAbbreviation,
                currentBibleReference = currentBibleReference,
                keepAliveNotificationMessage = keepAliveNotificationMessage.orEmpty(),
                shareSubject = shareSubject,
                initialQuery = initialQuery.orEmpty(),
            )
        )
        // Sent after Open in the same block, so the settings request always follows initialization
        // of this view model.
        if (openSettings) {
            viewModel.onEvent(BibleSearchUiEvent.OpenSettings)
        }
    }
    val state by viewModel.state.collectAsState()
    // Holds the text from the last ReferencesCopied command; the screen shows it as a toast, and
    // dismissing the toast sets it back to null.
    var referencesCopied by remember { mutableStateOf<String?>(null) }

    // The same instance is pushed to the view model by the effect below and handed to the sharing
    // host, so both see identical preferences.
    val preferences = remember(profilePrefs, copyingSetId, sharingSetId) {
        VersesSharingPreferences.fromProfilePrefs(profilePrefs, copyingSetId, sharingSetId)
    }
    LaunchedEffect(viewModel, preferences) {
        viewModel.onEvent(BibleSearchUiEvent.SyncVersesSharingPreferences(preferences))
    }
    // Null until the effect below builds it, so the first options carry no provider; because the
    // provider is a key of options, they are rebuilt once it arrives.
    var strongNumberReplacementProvider by remember {
        mutableStateOf<StrongNumberReplacementProvider?>(null)
    }
    val strongShowing = profilePrefs.bible.strongShowing
    // Restarts whenever strongShowing changes and replaces the provider; the previous provider
    // stays in use until the new one is assigned.
    LaunchedEffect(strongShowing) {
        strongNumberReplacementProvider = dependencies.strongNumberReplacementProviderFactory
            .createForSettings(profilePrefs.bible.strongShowing)
    }
    // The options are rebuilt only when one of these keys changes. A value read inside the block
    // that is not listed here leaves the cached options stale. This includes fields read through
    // toStrongShowingSettings, which is why showStrongNumbersInAllWords is a key.
    val options = remember(
        colors.selectionForeground,
        colors.ancillaryText,
        colors.foreground,
        state.searchSettings.showResultsWithStrongNumbers,
        state.searchSettings.showResultsWithJesusAndInsertedMarkup,
        state.searchSettings.inWordsOfJesus,
        state.searchSettings.inInsertedWords,
        state.searchSettings.showStrongNumbersInAllWords,
        strongShowing,
        strongNumberReplacementProvider,
        state.searchSettings.wordHighlights,
        state.searchingAllWordHighlightColors,
        state.searchingAllWordUnderlineColors,
        state.searchingAllWordUnderlineTypes,
        state.searchingUnderlineColorAndStyleTogether,
        state.searchWordHighlightColorIndexes,
        state.searchWordUnderlineColorIndexes,
        state.searchWordUnderlineTypeIndexes,
    ) {
        BibleSearchResultDisplayOptions(
            foundTextHighlightColor = colors.selectionForeground,
            strongNumberInfoColor = colors.ancillaryText,
            contentTextColor = colors.foreground,
            searchingWordHighlights = state.searchSettings.wordHighlights,
            searchingAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
            searchingAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
            searchingUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
            searchWordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
            searchWordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            searchingAllWordHighlightColors = state.searchingAllWordHighlightColors,
            searchWordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
            searchingInWordsOfJesus = state.searchSettings.inWordsOfJesus,
            searchingInInsertedWords = state.searchSettings.inInsertedWords,
            showJesusAndInsertedMarkup = state.searchSettings.showResultsWithJesusAndInsertedMarkup,
            showStrongNumbers = state.searchSettings.showResultsWithStrongNumbers,
            strongShowingSettings = state.searchSettings.toStrongShowingSettings(
                strongNumberShowing = profilePrefs.bible.strongShowing,
            ),
            strongNumberReplacementProvider = strongNumberReplacementProvider,
        )
    }
    // Restarts only when options is a new instance, which happens only after a key above has
    // changed.
    LaunchedEffect(options) {
        viewModel.onEvent(BibleSearchUiEvent.SyncDisplayOptions(options))
    }
    LaunchedEffect(viewModel) {
        // The collection lasts as long as this view model. The callbacks it calls are the ones
        // captured when the effect started, so new lambda instances passed later by the caller are
        // not picked up.
        viewModel.commands.collect {
            // Commands not matched here fall to else and are ignored by the host.
            when (it) {
                is BibleSearchUiCommand.UpdateProfileContent -> onProfilePrefsChanged(it.content)
                is BibleSearchUiCommand.NavigateToVerse -> onVerseSelected(it.moduleAbbreviation, it.reference)
                is BibleSearchUiCommand.OpenVersesInDifferentModules -> onOpenVersesInDifferentModules(it.request)
                is BibleSearchUiCommand.VersesSharingPreferencesChanged ->
                    onVersesSharingPreferencesChanged(it.preferences, it.action)
                is BibleSearchUiCommand.ReferencesCopied -> referencesCopied = it.references
                else -> Unit
            }
        }
    }
    // Keyed on the view model, so Close is sent to each view model when it is replaced or when the
    // host leaves composition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(BibleSearchUiEvent.Close)
        }
    }
    // These checks run in a fixed order, and each one returns early. For example, if showSettings
    // and showHighlightSettings are both true, only the settings dialog is composed. While any of
    // these flows is open, neither the search screen nor the share dialog is composed.
    if (state.showSelectedModulesPicker) {
        SelectedModulesPicker(
            dependencies = dependencies,
            hostSize = hostSize,
            initiallyExcluded = state.excludedAbbreviations.toSet(),
            onConfirm = { excluded ->
                viewModel.onEvent(BibleSearchUiEvent.SelectedModulesConfirmed(excluded))
            },
            onCancel = {
                viewModel.onEvent(BibleSearchUiEvent.CloseSelectedModulesPicker)
            },
        )
        return
    }
    if (state.showModuleSetManager) {
        // All three profile callbacks do the same two steps: report the new prefs to the caller,
        // then tell the view model, so that both hold the same prefs.
        BibleModuleSetForComparisonHost(
            dependencies = dependencies.bibleModuleSetForComparison,
            hostSize = hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = { prefs ->
                onProfilePrefsChanged(prefs)
                viewModel.onEvent(BibleSearchUiEvent.ProfilePrefsChanged(prefs))
            },
            onSetSelected = { prefs ->
                onProfilePrefsChanged(prefs)
                viewModel.onEvent(BibleSearchUiEvent.ProfilePrefsChanged(prefs))
            },
            onSwitchToAllModules = { prefs ->
                onProfilePrefsChanged(prefs)
                viewModel.onEvent(BibleSearchUiEvent.ProfilePrefsChanged(prefs))
            },
            onDismiss = {
                viewModel.onEvent(BibleSearchUiEvent.CloseModuleSetManager)
            },
            purpose = BibleModuleSetSelectionPurpose.SEARCH,
        )
        return
    }
    // A non-null flow start opens the book set flow. Profile changes made inside the flow go only
    // to the caller, while custom book sets reach the view model through BookSetApplied.
    state.bookSetFlowStart?.let { flowStart ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = flowStart,
            profilePrefs = profilePrefs,
            selection = state.searchBookSet,
            currentBookNumber = currentBibleReference?.bookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = {
                viewModel.onEvent(BibleSearchUiEvent.CloseBookSetFlow)
            },
            onSelectionApplied = { selection, customBookSets ->
                viewModel.onEvent(
                    BibleSearchUiEvent.BookSetApplied(
                        selection,
                        profilePrefs.copy(bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets)),
                    ),
                )
            },
        )
        return
    }
    if (state.showSettings) {
        BibleSearchSettingsDialog(
            hostSize = hostSize,
            settings = state.searchSettings,
            strongNumberShowingSettings = profilePrefs.bible.strongShowing,
            onSettingsChange = { settings ->
                viewModel.onEvent(BibleSearchUiEvent.SearchSettingsChanged(settings))
            },
            onStrongNumberShowingSettingsChange = { strongShowingSettings ->
                val updatedPrefs = profilePrefs.copy(
                    bible = profilePrefs.bible.copy(strongShowing = strongShowingSettings),
                )
                onProfilePrefsChanged(updatedPrefs)
                viewModel.onEvent(BibleSearchUiEvent.ProfilePrefsChanged(updatedPrefs))
            },
            onOpenHighlightSettings = {
                viewModel.onEvent(BibleSearchUiEvent.OpenHighlightSettings)
            },
            onDismiss = {
                viewModel.onEvent(BibleSearchUiEvent.CloseSettings)
            },
            replacementLexiconSelector = dependencies.strongReplacementLexiconSelector,
        )
        return
    }
    if (state.showHighlightSettings) {
        // Every setting has its own event. The dialog displays values read from state, so a change
        // appears only after the view model updates its state.
        BibleSearchHighlightSettingsDialog(
            hostSize = hostSize,
            searchingAllWordHighlightColors = state.searchingAllWordHighlightColors,
            searchingAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
            searchingAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
            searchingUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
            searchWordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
            searchWordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
            searchWordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            onSearchingAllWordHighlightColorsChange = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SearchingAllWordHighlightColorsChanged(value))
            },
            onSearchingAllWordUnderlineColorsChange = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SearchingAllWordUnderlineColorsChanged(value))
            },
            onSearchingAllWordUnderlineTypesChange = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SearchingAllWordUnderlineTypesChanged(value))
            },
            onSearchingUnderlineColorAndStyleTogetherChange = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SearchingUnderlineColorAndStyleTogetherChanged(value))
            },
            onSearchWordHighlightColorIndexesChange = { indexes ->
                viewModel.onEvent(BibleSearchUiEvent.SearchWordHighlightColorIndexesChanged(indexes))
            },
            onSearchWordUnderlineColorIndexesChange = { indexes ->
                viewModel.onEvent(BibleSearchUiEvent.SearchWordUnderlineColorIndexesChanged(indexes))
            },
            onSearchWordUnderlineTypeIndexesChange = { indexes ->
                viewModel.onEvent(BibleSearchUiEvent.SearchWordUnderlineTypeIndexesChanged(indexes))
            },
            onDismiss = {
                viewModel.onEvent(BibleSearchUiEvent.CloseHighlightSettings)
            },
        )
        return
    }
    // Kept across compositions so that help opens the search page through the same opener each
    // time.
    val openSitePage = rememberSitePageOpener()
    // The screen's dismiss goes straight to the caller; Close reaches the view model only when
    // this host leaves composition or the view model changes.
    BibleSearchScreen(
        hostSize = hostSize,
        state = state,
        windowCurrentModuleAbbreviation = currentModuleAbbreviation,
        currentBookNumber = currentBibleReference?.bookNumber,
        referencesCopiedToast = referencesCopied,
        onReferencesCopiedToastDismiss = { referencesCopied = null },
        onEvent = viewModel::onEvent,
        onOpenHelp = { openSitePage(SitePage.SEARCH) },
        onDismiss = onDismiss,
    )
    if (state.showShareSettings) {
        // Indexes that fall outside the displayed list are dropped by getOrNull. For example,
        // indexes [0, 5] with three displayed verses give only verse 0.
        val selectedVerses = state.selectedIndexes.mapNotNull(state.displayedVerses::getOrNull)
        // Falls back to the first displayed verse when nothing is selected.
        val anchorVerse = selectedVerses.firstOrNull() ?: state.displayedVerses.firstOrNull()
        // Drawn in addition to the screen, not instead of it. Turning off the platform default
        // width lets the sharing host size itself from hostSize.
        Dialog(
            onDismissRequest = { viewModel.onEvent(BibleSearchUiEvent.CloseShareSettings) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Shares this host's view model instance, so the events it sends change the same state
            // the screen shows.
            BibleSearchSharingHost(
                dependencies = dependencies,
                hostSize = hostSize,
                anchorVerse = anchorVerse,
                currentModuleAbbreviation = currentModuleAbbreviation,
                currentBibleReference = currentBibleReference,
                versesSharingPreferences = preferences,
                profilePrefs = profilePrefs,
                selectedVerses = selectedVerses,
                onVersesSharingPreferencesChanged = onVersesSharingPreferencesChanged,
                viewModel = viewModel,
            )
        }
    }
}

/**
 * Modal picker for the Bible modules that Bible Search looks through, grouped by language.
 * [onConfirm] receives the excluded module abbreviations.
 */
@Composable
private fun SelectedModulesPicker(
    dependencies: BibleSearchFeatureDependencies,
    hostSize: IntSize,
    initiallyExcluded: Set<String>,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Stays empty, with loading set to true, until the effect below finishes.
    val modules = remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(dependencies) {
        loading.value = true
        // Any failure while listing modules yields an empty list, and loading is cleared either
        // way, so the picker stops loading and shows no modules.
        modules.value = runCatching {
            dependencies.moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
        }.getOrDefault(emptyList())
        loading.value = false
    }
    // Language names are shown in the system language rather than the app locale.
    val systemLocaleProvider = dependencies.systemLocaleProvider
    // Read once per locale provider, so a change to the system language while the picker is open
    // is not picked up.
    val displayLanguageCode = remember(systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    val installedModules = modules.value
    // Only exclusions that still match an installed module are passed on.
    val effectiveInitiallyExcluded = remember(initiallyExcluded, installedModules) {
        // Keyed on the module list, so the set is empty while loading and is recomputed once
        // modules arrive. For example, excluded {A, B} with installed A and C gives {A}.
        initiallyExcluded.filter { abbr -> modules.value.any { it.abbreviation == abbr } }.toSet()
    }
    // The loading flag comes from the effect above. The confirm and cancel callbacks are passed
    // through unchanged to the caller's handlers.
    ModulesSelectionByLanguageHost(
        dependencies = dependencies.modulesSelectionByLanguage,
        hostSize = hostSize,
        title = stringResource(Res.string.bible_search_selected_modules_title),
        modules = modules.value,
        displayLanguageCode = displayLanguageCode,
        initiallyExcludedAbbreviations = effectiveInitiallyExcluded,
        loading = loading.value,
        onConfirm = onConfirm,
        onCancel = onCancel,
    )
}
