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

/**
 * Hosts Bible search and whichever settings or picker overlay the view model state currently asks
 * for. Profile changes go both to the caller and back into the view model.
 */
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
    // A new view model is obtained only when dependencies change.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    // Resolved here because stringResource needs composition. The Open event carries it to the
    // view model.
    val shareSubject = stringResource(Res.string.share_verses_subject)
    // Runs once per view model during composition, so the Open event reaches the view model before
    // the first state is collected below. Open must stay ahead of OpenSettings so the settings
    // apply to the session it starts.
    remember(viewModel) {
        viewModel.onEvent(
            BibleSearchUiEvent.Open(
                profilePrefs = profilePrefs,
                currentModuleAbbreviation = currentModuleAbbreviation,
                currentBibleReference = currentBibleReference,
                keepAliveNotificationMessage = keepAliveNotificationMessage,
                shareSubject = shareSubject,
                initialQuery = initialQuery,
            )
        )
        // Lets a caller land directly on the search settings.
        if (openSettings) {
            viewModel.onEvent(BibleSearchUiEvent.OpenSettings)
        }
    }
    val state by viewModel.state.collectAsState()
    // Holds a copied-references message until the screen reports it as shown. It is then cleared
    // so it is not shown again.
    var referencesCopied by remember { mutableStateOf<String?>(null) }

    val preferences = remember(profilePrefs, copyingSetId, sharingSetId) {
        VersesSharingPreferences.fromProfilePrefs(profilePrefs, copyingSetId, sharingSetId)
    }
    // Resends sharing preferences whenever the profile or either set id changes.
    LaunchedEffect(viewModel, preferences) {
        viewModel.onEvent(BibleSearchUiEvent.SyncVersesSharingPreferences(preferences))
    }
    var strongNumberReplacementProvider by remember {
        mutableStateOf<StrongNumberReplacementProvider?>(null)
    }
    val strongShowing = profilePrefs.bible.strongShowing
    // Keyed on the profile's strong-number settings. The provider stays null until this first
    // completes, and because it is also a key of the options, each new provider rebuilds and
    // resyncs them.
    LaunchedEffect(strongShowing) {
        strongNumberReplacementProvider = dependencies.strongNumberReplacementProviderFactory
            .createForSettings(profilePrefs.bible.strongShowing)
    }
    // Options are rebuilt only when one of these keys changes. A value read inside the block but
    // not listed here will not refresh them on its own.
    val options = remember(
        colors.selectionForeground,
        colors.ancillaryText,
        colors.foreground,
        state.searchSettings.showResultsWithStrongNumbers,
        state.searchSettings.showResultsWithJesusAndInsertedMarkup,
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
            selectionForeground = colors.selectionForeground,
            selectionBackground = colors.ancillaryText,
            ancillaryVerseText = colors.foreground,
            wordHighlights = state.searchSettings.wordHighlights,
            applyAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
            applyAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
            useUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
            wordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
            wordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            applyAllWordHighlightColors = state.searchingAllWordHighlightColors,
            wordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
            wordsOfJesusColorIndex = state.searchSettings.inWordsOfJesus,
            insertedWordsColorIndex = state.searchSettings.inInsertedWords,
            showResultsWithJesusAndInsertedMarkup = state.searchSettings.showResultsWithJesusAndInsertedMarkup,
            showResultsWithStrongNumbers = state.searchSettings.showResultsWithStrongNumbers,
            strongShowingSettings = state.searchSettings.toStrongShowingSettings(
                strongNumberShowing = profilePrefs.bible.strongShowing,
            ),
            strongNumberReplacementProvider = strongNumberReplacementProvider,
        )
    }
    // Pushed whenever a rebuilt options object differs from the previous one.
    LaunchedEffect(options) {
        viewModel.onEvent(BibleSearchUiEvent.SyncDisplayOptions(options))
    }
    // Commands are collected for the lifetime of this view model. Kinds not listed here are
    // ignored.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect {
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
    // Keyed on Unit, so this is registered once and sends Close only when the host leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(BibleSearchUiEvent.Close)
        }
    }
    // Only one overlay is composed at a time, checked in this order: module picker, module set
    // manager, book set flow, settings, highlight settings. Each early return also skips the main
    // screen and the share dialog.
    if (state.showSelectedModulesPicker) {
        SelectedModulesPicker(
            dependencies = dependencies,
            hostSize = hostSize,
            initiallyExcluded = state.excludedAbbreviations.toSet(),
            onExcludedChanged = { modules ->
                viewModel.onEvent(BibleSearchUiEvent.SelectModules(modules))
            },
            onFinish = {
                viewModel.onEvent(BibleSearchUiEvent.CloseSelectedModulesPicker)
            },
        )
        return
    }
    if (state.showModuleSetManager) {
        // All three callbacks forward the new prefs to the caller and to the view model. Without
        // the second call, the view model would keep working from stale prefs until the caller
        // recomposed this host.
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
            onModuleSetsChanged = { prefs ->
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
    // A non-null flow start means the book set flow is active. Clearing it through
    // CloseBookSetFlow is what returns to the search screen.
    state.bookSetFlowStart?.let { flowStart ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = flowStart,
            profilePrefs = profilePrefs,
            bookSet = state.searchBookSet,
            currentBookNumber = currentBibleReference?.bookNumber,
            initialBookInfos = state.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onFinish = {
                viewModel.onEvent(BibleSearchUiEvent.CloseBookSetFlow)
            },
            onBookSetChanged = { selection, infos ->
                viewModel.onEvent(BibleSearchUiEvent.BookSetChanged(profilePrefs, selection, infos))
            },
        )
        return
    }
    if (state.showSettings) {
        BibleSearchSettingsDialog(
            hostSize = hostSize,
            settings = state.searchSettings,
            strongShowingDefaults = profilePrefs.bible.strongShowing,
            onSettingsChange = { settings ->
                viewModel.onEvent(BibleSearchUiEvent.SyncSettings(settings))
            },
            onStrongShowingChanged = { strongShowingSettings ->
                val updatedPrefs = profilePrefs.copy(
                    bible = profilePrefs.bible.copy(strongShowing = strongShowingSettings),
                )
                onProfilePrefsChanged(updatedPrefs)
                viewModel.onEvent(BibleSearchUiEvent.ProfilePrefsChanged(updatedPrefs))
            },
            onOpenHighlightSettings = {
                viewModel.onEvent(BibleSearchUiEvent.OpenHighlightSettings)
            },
            onFinish = {
                viewModel.onEvent(BibleSearchUiEvent.CloseSettings)
            },
            strongReplacementLexiconSelector = dependencies.strongReplacementLexiconSelector,
        )
        return
    }
    if (state.showHighlightSettings) {
        BibleSearchHighlightSettingsDialog(
            hostSize = hostSize,
            applyAllWordHighlightColors = state.searchingAllWordHighlightColors,
            applyAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
            applyAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
            useUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
            wordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
            wordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
            wordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            onApplyAllWordHighlightColorsChanged = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchingAllWordHighlightColors(value))
            },
            onApplyAllWordUnderlineColorsChanged = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchingAllWordUnderlineColors(value))
            },
            onApplyAllWordUnderlineTypesChanged = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchingAllWordUnderlineTypes(value))
            },
            onUseUnderlineColorAndStyleTogetherChanged = { value ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchingUnderlineColorAndStyleTogether(value))
            },
            onWordHighlightColorIndexesChanged = { indexes ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchWordHighlightColorIndexes(indexes))
            },
            onWordUnderlineColorIndexesChanged = { indexes ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchWordUnderlineColorIndexes(indexes))
            },
            onWordUnderlineTypeIndexesChanged = { indexes ->
                viewModel.onEvent(BibleSearchUiEvent.SetSearchWordUnderlineTypeIndexes(indexes))
            },
            onFinish = {
                viewModel.onEvent(BibleSearchUiEvent.CloseHighlightSettings)
            },
        )
        return
    }
    // Only composed when no overlay is shown, after all the early returns.
    val openSitePage = rememberSitePageOpener()
    BibleSearchScreen(
        hostSize = hostSize,
        state = state,
        currentModuleAbbreviation = currentModuleAbbreviation,
        currentBookNumber = currentBibleReference?.bookNumber,
        referencesCopied = referencesCopied,
        onReferencesCopiedShown = { referencesCopied = null },
        onEvent = viewModel::onEvent,
        onHelp = { openSitePage(SitePage.SEARCH) },
        onDismissRequest = onDismiss,
    )
    // Drawn over the search screen instead of replacing it, so the results stay composed
    // underneath.
    if (state.showShareSettings) {
        // Indexes outside the displayed list are dropped. For example, selected indexes [0, 5]
        // with three displayed verses give only verse 0. The anchor is null when no verses are
        // displayed at all.
        val selectedVerses = state.selectedIndexes.mapNotNull(state.displayedVerses::getOrNull)
        // Falls back to the first displayed verse when nothing is selected.
        val anchorVerse = selectedVerses.firstOrNull() ?: state.displayedVerses.firstOrNull()
        Dialog(
            onDismissRequest = { viewModel.onEvent(BibleSearchUiEvent.CloseShareSettings) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            ShareSettingsContent(
                dependencies = dependencies,
                hostSize = hostSize,
                anchorVerse = anchorVerse,
                currentModuleAbbreviation = currentModuleAbbreviation,
                currentBibleReference = currentBibleReference,
                versesSharingPreferences = preferences,
                profilePrefs = profilePrefs,
                selectedVerses = selectedVerses,
                onVersesSharingPreferencesChanged = onVersesSharingPreferencesChanged,
                onDismiss = { viewModel.onEvent(BibleSearchUiEvent.CloseShareSettings) },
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
    val modules = remember { mutableStateOf<List<InstalledModule>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(dependencies) {
        // Reset on every new dependencies value, so a reload shows the loading state again.
        loading.value = true
        // A failed listing becomes an empty list, so the picker shows no modules instead of
        // throwing, and loading is still cleared below.
        modules.value = runCatching {
            dependencies.moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
        }.getOrDefault(emptyList())
        loading.value = false
    }
    // Language names are shown in the system language rather than the app locale.
    val systemLocaleProvider = dependencies.systemLocaleProvider
    // Read once per provider, not on every recomposition.
    val displayLanguageCode = remember(systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    val installedModules = modules.value
    // Only exclusions that still match an installed module are passed on.
    val effectiveInitiallyExcluded = remember(initiallyExcluded, installedModules) {
        initiallyExcluded.filter { abbr -> modules.value.any { it.abbreviation == abbr } }.toSet()
    }
    ModulesSelectionByLanguageHost(
        strings = dependencies.modulesSelectionByLanguage,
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
