/*
 * Renders one entry of the workspace overlay stack by matching its overlay type to the screen or
 * dialog that draws it, and draws nothing for any type it does not list. Shared inputs come from
 * WorkspaceOverlayContext: feature dependencies, the window list, workspace state, device state
 * and a snapshot of profile preferences. A target Bible window is worked out once at the top and
 * used by every branch that needs a current module, book or reference. Most user actions leave as
 * WorkspaceUiEvent values through context.onEvent, including closing, which either sends
 * DismissOverlay with this entry's id or a dedicated Close event. Branches that need loaded data
 * use produceState and draw nothing, or a loading message, until the value arrives.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.feature.bible.window.SingleChapterModeSettingsHost
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeActions
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeControlButtonConfigurationDialog
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlMenuProps
import ua.fenvovan.mp.feature.bible.window.BibleWindowFeaturesSettingsDialog
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlButtonConfigurationDialog
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowControlButtonConfigurationDialog
import ua.fenvovan.mp.feature.commentary.window.commentaryWindowControlButtons
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowControlButtonConfigurationDialog
import ua.fenvovan.mp.feature.dictionary.window.dictionaryWindowControlButtons
import ua.fenvovan.mp.feature.note.window.NoteFormattingControlButtonConfigurationDialog
import ua.fenvovan.mp.feature.note.window.NoteWindowControlButtonConfigurationDialog
import ua.fenvovan.mp.feature.note.window.noteFormattingControlButtons
import ua.fenvovan.mp.feature.note.window.noteWindowControlButtons
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.feature.annotation.AnnotationBibleEditorHost
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseHost
import ua.fenvovan.mp.feature.bible.interlinear.InterlinearRowsSettingsDialog
import ua.fenvovan.mp.feature.bible.introduction.BibleModuleIntroduction
import ua.fenvovan.mp.feature.bible.introduction.BibleModuleIntroductionDialog
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewHost
import ua.fenvovan.mp.feature.bible.position.BiblePositionEntryHost
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionHost
import ua.fenvovan.mp.feature.bible.strong.StrongNumberShowingSettingsDialog
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.commentary.CommentariesInBibleTextModulesPickerHost
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextModulesPickerHost
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInDedicatedWindowModulesPickerHost
import ua.fenvovan.mp.feature.dashboard.DashboardHost
import ua.fenvovan.mp.feature.module.selection.ModuleSelectionHost
import ua.fenvovan.mp.feature.note.search.NotesSearchHost
import ua.fenvovan.mp.feature.note.selection.NotesSelectHost
import ua.fenvovan.mp.feature.readingplan.ReadingPlansHost
import ua.fenvovan.mp.feature.style.AppearanceStyleAutoSelectHost
import ua.fenvovan.mp.feature.style.BibleWindowStyleSelectionHost
import ua.fenvovan.mp.feature.subheading.SubheadingsSettingsAndModulesPickerHost
import ua.fenvovan.mp.feature.widget.WidgetSettingsHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_modules_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_bible_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_default_set_name
import ua.fenvovan.mp.shared.generated.resources.module_selection_dictionary_window_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_lexicon_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_loading
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleHost
import ua.fenvovan.mp.workspace.settings.WorkspaceSettingsHost
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesHost
import ua.fenvovan.mp.feature.bible.randomverse.RandomVerseHost
import ua.fenvovan.mp.feature.bible.search.BibleSearchHost
import ua.fenvovan.mp.feature.bible.wordusage.WordUsageStatisticsHost
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchHost
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchHost
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupHost
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageHost
import ua.fenvovan.mp.feature.exportpath.ExportHost
import ua.fenvovan.mp.feature.favorite.FavoriteItemsHost
import ua.fenvovan.mp.feature.help.HelpHost
import ua.fenvovan.mp.feature.importpath.ImportHost
import ua.fenvovan.mp.feature.memorize.MemorizeHost
import ua.fenvovan.mp.feature.module.ModuleManagementHost
import ua.fenvovan.mp.feature.readingplace.ReadingPlacesHost
import ua.fenvovan.mp.feature.style.AppearanceStyleHost
import ua.fenvovan.mp.feature.annotation.AnnotationsHost
import ua.fenvovan.mp.feature.bookabbreviation.BookAbbreviationsHost
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseHost
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseHost
import ua.fenvovan.mp.feature.profile.ProfileDeviceSettingsAction
import ua.fenvovan.mp.feature.profile.ProfilesHost
import ua.fenvovan.mp.feature.subheading.SubheadingsHost
import ua.fenvovan.mp.feature.sync.CloudSyncHost
import ua.fenvovan.mp.feature.troubleshoot.TroubleshootHost
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry

/**
 * Shows one entry of the overlay stack with the Host screen of its overlay. Overlays not listed
 * here are drawn by their window or popup, not by the overlay layer.
 */
@Composable
internal fun WorkspaceOverlayHost(
    entry: WorkspaceOverlayEntry,
    context: WorkspaceOverlayContext,
    scope: CoroutineScope,
) {
    // A bundle of per-feature dependency objects; each branch passes on only its own feature's
    // part, such as dependencies.memorize or dependencies.cloudSync.
    val dependencies = context.dependencies
    // The main way out of this composable: nearly every callback becomes a WorkspaceUiEvent sent
    // here. The few exceptions call context callbacks or a Bible window view model directly, and
    // are noted where they occur.
    val onEvent = context.onEvent
    // The preferences snapshot for this composition. Branches that edit preferences build a new
    // object with copy() from this snapshot and send the whole object, so each edit is based on
    // the values seen when the branch was last composed.
    val profilePrefs = context.profilePrefs
    // Names the entry by its id rather than by its place in the stack, so the event still refers
    // to this entry after other overlays have been pushed above it.
    val dismiss = { onEvent(WorkspaceUiEvent.DismissOverlay(entry.id)) }
    // Wraps a complete ProfilePrefs object into ProfilePrefsChanged. Callers always pass a full
    // object, often a copy of profilePrefs with one nested section replaced, never a partial
    // change.
    val onProfilePrefsChanged = { prefs: ua.fenvovan.mp.domain.profile.ProfilePrefs ->
        onEvent(WorkspaceUiEvent.ProfilePrefsChanged(prefs))
    }
    // The active window when it shows a Bible, otherwise the first shown Bible window.
    val bibleWindow = context.windows.firstOrNull { it.id == context.activeWindowId && it.content is WorkspaceWindowContent.Bible }
        ?: context.windows.firstOrNull { it.shown && it.content is WorkspaceWindowContent.Bible }
    // Null when no window matched either search. For example, if the active window shows a
    // commentary and a shown second window B holds a Bible, the first search finds nothing, the
    // fallback finds B, and bibleContent is B's content.
    val bibleContent = bibleWindow?.content as? WorkspaceWindowContent.Bible
    // An empty string when there is no Bible window. Callbacks that navigate with bibleWindowId
    // still send that empty id in that case.
    val bibleWindowId = bibleWindow?.id.orEmpty()
    // The Bible module of the chosen window, or an empty string. Many hosts receive it as their
    // current module, and it also seeds the verses-sharing module options further down.
    val moduleAbbreviation = bibleContent?.moduleAbbreviation.orEmpty()
    // Takes the target window id as an argument, so each branch decides where navigation goes.
    // Most use the chosen bibleWindowId; overlays that carry their own request or window id use
    // that id instead.
    val goToReference = { windowId: String, reference: BibleReference ->
        onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = windowId, reference = reference))
    }
    // Binding the overlay lets each `is` branch use the properties of its subtype, such as
    // windowId, request or initialQuery. Overlays without parameters are matched as objects, and
    // the final else draws nothing.
    when (val overlay = entry.overlay) {
        // The troubleshoot link sends OpenTroubleshoot and leaves it to the event handler to open
        // that screen. Help closes itself through the generic dismiss.
        WorkspaceOverlay.Help -> HelpHost(
            hostSize = context.hostSize,
            appVersion = dependencies.appVersion,
            clipboard = dependencies.clipboard,
            onOpenTroubleshoot = { onEvent(WorkspaceUiEvent.OpenTroubleshoot) },
            onDismiss = dismiss,
        )
        // Export and Import close through the dedicated CloseExport and CloseImport events instead
        // of dismiss. The handlers of those events decide what closing involves beyond removing
        // the entry.
        WorkspaceOverlay.Export -> ExportHost(
            dependencies = dependencies.exportFeature,
            onDismiss = { onEvent(WorkspaceUiEvent.CloseExport) },
        )
        is WorkspaceOverlay.Import -> ImportHost(
            dependencies = dependencies.importFeature,
            hostSize = context.hostSize,
            preloadedSessionId = overlay.preloadedSessionId,
            preloadedStagedFiles = overlay.preloadedStagedFiles,
            onDismiss = { onEvent(WorkspaceUiEvent.CloseImport) },
        )
        is WorkspaceOverlay.AppearanceStyle -> AppearanceStyleHost(
            dependencies = dependencies.appearanceStyle,
            hostSize = context.hostSize,
            activeStyleName = context.state.globalAppearanceStyleName,
            appearanceMode = context.appearanceMode,
            startInEdit = overlay.startInEdit,
            selectedStyleName = overlay.initialStyleName ?: context.state.globalAppearanceStyleName,
            onWorkspaceEvent = onEvent,
            onDismiss = { onEvent(WorkspaceUiEvent.CloseAppearanceStyle) },
        )
        is WorkspaceOverlay.Memorize -> MemorizeHost(
            dependencies = dependencies.memorize,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            windowModuleAbbreviation = moduleAbbreviation,
            installedBibleModules = context.installedBibleModules,
            initialPassageId = overlay.initialPassageId,
            openSelectedPreview = overlay.openSelectedPreview,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onNavigateToPassage = { _, reference -> goToReference(bibleWindowId, reference) },
            onDownloadMoreModules = { onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.ModuleManagement())) },
            onDismiss = dismiss,
        )
        // A chosen place is not sent through goToReference but as
        // NavigateToReadingPlaceAfterDashboard with the chosen Bible window's id. The dashboard
        // branch below sends the same event for its own place list.
        WorkspaceOverlay.ReadingPlaces -> ReadingPlacesHost(
            dependencies = dependencies.readingPlaces,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            moduleAbbreviation = moduleAbbreviation,
            currentBookNumber = bibleContent?.currentReference?.bookNumber,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onNavigateToPlace = { place ->
                onEvent(WorkspaceUiEvent.NavigateToReadingPlaceAfterDashboard(bibleWindowId, place))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.BibleSearch -> BibleSearchHost(
            dependencies = dependencies.bibleSearch,
            hostSize = context.hostSize,
            currentModuleAbbreviation = moduleAbbreviation,
            currentBibleReference = bibleContent?.currentReference,
            profilePrefs = profilePrefs,
            copyingSetId = context.state.copyingSet,
            sharingSetId = context.state.sharingSet,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onVersesSharingPreferencesChanged = { preferences, action ->
                onEvent(WorkspaceUiEvent.VersesSharingPreferencesChanged(preferences = preferences, action = action))
            },
            onVerseSelected = { _, reference -> goToReference(bibleWindowId, reference) },
            onOpenVersesInDifferentModules = { request ->
                onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.VersesInDifferentModules(request)))
            },
            onDismiss = dismiss,
            initialQuery = overlay.initialQuery,
            openSettings = overlay.openSettings,
        )
        is WorkspaceOverlay.VersesInDifferentModules -> VersesInDifferentModulesHost(
            dependencies = dependencies.versesInDifferentModules,
            hostSize = context.hostSize,
            request = overlay.request,
            profilePrefs = profilePrefs,
            copyingSetId = context.state.copyingSet,
            sharingSetId = context.state.sharingSet,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onVersesSharingPreferencesChanged = { preferences, action ->
                onEvent(WorkspaceUiEvent.VersesSharingPreferencesChanged(preferences = preferences, action = action))
            },
            // A tap on another module's verse switches the window to that module first.
            onGoToModule = { module, reference ->
                dismiss()
                if (overlay.request.moduleAbbreviation != module) {
                    // Only when the tapped module differs from the request's module, and before
                    // the navigation event, so the window switches modules first and then receives
                    // the reference. If the request module is A: a tap in B sends dismiss,
                    // BibleModuleSelected(B) and a position event; a tap in A sends only dismiss
                    // and the position event.
                    onEvent(WorkspaceUiEvent.BibleModuleSelected(windowId = overlay.request.windowId, moduleAbbreviation = module))
                }
                goToReference(overlay.request.windowId, reference)
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.CommentarySearch -> CommentarySearchHost(
            dependencies = dependencies.commentariesSearch,
            hostSize = context.hostSize,
            // Opened from a commentary window, the search starts on that window's module.
            currentModuleAbbreviation = overlay.moduleAbbreviation.ifBlank {
                (context.windows.firstOrNull { it.id == overlay.windowId }?.content as? WorkspaceWindowContent.Commentary)?.moduleAbbreviation.orEmpty()
            },
            bibleModuleAbbreviation = moduleAbbreviation,
            profilePrefs = profilePrefs,
            initialQuery = overlay.initialQuery,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onArticleSelected = { commentaryAbbreviation, reference, _ ->
                onEvent(WorkspaceUiEvent.CommentaryOpenArticle(commentaryAbbreviation, reference, overlay.windowId))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.DictionarySearch -> DictionarySearchHost(
            dependencies = dependencies.dictionariesSearch,
            hostSize = context.hostSize,
            // Opened from a dictionary window, the search starts on that window's module.
            currentModuleAbbreviation = context.windows.firstOrNull { it.id == overlay.windowId }?.dictionaryWindowContent()?.moduleAbbreviation
                ?: moduleAbbreviation,
            profilePrefs = profilePrefs,
            initialQuery = overlay.initialQuery,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onTopicSelected = { dictionaryAbbreviation, topic, _ ->
                onEvent(WorkspaceUiEvent.DictionaryOpenSearchResult(dictionaryAbbreviation, topic, overlay.windowId))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.DictionaryTopicLookup -> DictionaryTopicLookupHost(
            dependencies = dependencies.dictionaryTopicLookup,
            hostSize = context.hostSize,
            // Opened from a dictionary window, the search starts on that window's module.
            currentModuleAbbreviation = context.windows.firstOrNull { it.id == overlay.windowId }?.dictionaryWindowContent()?.moduleAbbreviation
                ?: moduleAbbreviation,
            profilePrefs = profilePrefs,
            initialQuery = overlay.initialQuery,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onTopicSelected = { dictionaryAbbreviation, topic ->
                onEvent(WorkspaceUiEvent.DictionaryOpenSearchResult(dictionaryAbbreviation, topic, overlay.windowId))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.RandomVerse -> RandomVerseHost(
            dependencies = dependencies.randomVerse,
            biblePositionSelection = dependencies.biblePositionSelection,
            hostSize = context.hostSize,
            moduleAbbreviation = moduleAbbreviation,
            currentBookNumber = bibleContent?.currentReference?.bookNumber,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onOpenRandomVerse = { onEvent(WorkspaceUiEvent.GoToRandomVerse(overlay.windowId)) },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.WordUsageStatistics -> WordUsageStatisticsHost(
            dependencies = dependencies.wordUsageStatistics,
            hostSize = context.hostSize,
            moduleAbbreviation = moduleAbbreviation,
            currentBookNumber = bibleContent?.currentReference?.bookNumber,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onOpenStrongNumberUsage = { topic ->
                onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.StrongNumberUsage(topic)))
            },
            onOpenDictionaryTopic = { dictionaryAbbreviation, topic ->
                onEvent(WorkspaceUiEvent.DictionaryOpenSearchResult(dictionaryAbbreviation, topic, overlay.windowId))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.ModuleManagement -> ModuleManagementHost(
            dependencies = dependencies.moduleManagement,
            hostSize = context.hostSize,
            initialDirection = overlay.initialDirection,
            focusModuleKind = overlay.focusKind,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = dismiss,
        )
        // The active profile path is empty when no device state is available. Switching and
        // reloading are only requested by events; this branch does not dismiss itself for them.
        WorkspaceOverlay.Profiles -> ProfilesHost(
            dependencies = dependencies.profiles,
            hostSize = context.hostSize,
            activeProfilePath = context.deviceAppState?.activeProfilePath.orEmpty(),
            onSwitchProfile = { path -> onEvent(WorkspaceUiEvent.SwitchActiveProfile(path)) },
            onReloadWorkspace = { onEvent(WorkspaceUiEvent.ReloadActiveProfile) },
            onActiveProfileDeviceSettings = { action ->
                when (action) {
                    // Sending the active profile's device settings and taking settings over from
                    // it each have their own event, chosen by the action value.
                    ProfileDeviceSettingsAction.PUSH -> onEvent(WorkspaceUiEvent.PushActiveProfileDeviceSettings)
                    // The second action value maps to its own event in the same way.
                    ProfileDeviceSettingsAction.ADOPT -> onEvent(WorkspaceUiEvent.AdoptActiveProfileDeviceSettings)
                }
            },
            onDismiss = dismiss,
        )
        // readSupportEmail() is called while composing, so it runs again on every recomposition of
        // this branch. The log size, open reason and send result are read from workspace state, so
        // the screen shows the result of SendDiagnosticLog once the state holds it.
        WorkspaceOverlay.Troubleshoot -> TroubleshootHost(
            dependencies = dependencies.troubleshoot,
            hostSize = context.hostSize,
            supportEmail = dependencies.troubleshoot.startupRecoveryCoordinator.readSupportEmail(),
            logSizeBytes = context.state.troubleshootLogSizeBytes,
            shareAvailable = dependencies.troubleshoot.diagnosticLogShare.available,
            openReason = context.state.troubleshootOpenReason,
            sendResult = context.state.troubleshootSendResult,
            onSendLog = { email, clearLogsAfterSending, problemDescription ->
                onEvent(WorkspaceUiEvent.SendDiagnosticLog(email, clearLogsAfterSending, problemDescription))
            },
            onDismiss = { onEvent(WorkspaceUiEvent.CloseTroubleshoot) },
        )
        // Without device state the screen shows two-way sync and not paused. Every change is sent
        // as an event; nothing here writes device state directly. Closing uses CloseCloudSync
        // instead of dismiss.
        WorkspaceOverlay.CloudSync -> CloudSyncHost(
            dependencies = dependencies.cloudSync,
            hostSize = context.hostSize,
            preferredProviderId = context.state.preferredCloudSyncProviderId,
            bootstrapProviderId = context.state.cloudOAuthBootstrapProviderId,
            direction = context.deviceAppState?.cloudSyncDirection ?: SyncDirection.TWO_WAY,
            paused = context.deviceAppState?.cloudSyncPaused ?: false,
            oauthErrorMessage = context.state.cloudOAuthErrorMessage,
            onProviderPreferenceChanged = { providerId -> onEvent(WorkspaceUiEvent.CloudSyncProviderPreferenceChanged(providerId)) },
            onDirectionChanged = { direction -> onEvent(WorkspaceUiEvent.CloudSyncDirectionChanged(direction)) },
            onPausedChanged = { paused -> onEvent(WorkspaceUiEvent.CloudSyncPausedChanged(paused)) },
            onDismiss = { onEvent(WorkspaceUiEvent.CloseCloudSync) },
        )
        is WorkspaceOverlay.Subheadings -> SubheadingsHost(
            dependencies = dependencies.subheadings,
            hostSize = context.hostSize,
            request = overlay.request,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onGoToReference = { reference -> goToReference(overlay.request.windowId, reference) },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.CrossReferencesForVerse -> CrossReferencesForVerseHost(
            dependencies = dependencies.crossReferencesForVerse,
            hostSize = context.hostSize,
            request = overlay.request,
            profilePrefs = profilePrefs,
            copyingSetId = context.state.copyingSet,
            sharingSetId = context.state.sharingSet,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onVersesSharingPreferencesChanged = { preferences, action ->
                onEvent(WorkspaceUiEvent.VersesSharingPreferencesChanged(preferences = preferences, action = action))
            },
            onGoToReference = { reference -> goToReference(overlay.request.windowId, reference) },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.CommentaryForVerse -> CommentaryForVerseHost(
            dependencies = dependencies.commentaryForVerse,
            hostSize = context.hostSize,
            request = overlay.request,
            profilePrefs = profilePrefs,
            contentScalePercentage = context.state.studyContentScalePercentage,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onGoToReference = { reference -> goToReference(overlay.request.windowId, reference) },
            onDismiss = dismiss,
            onOpenInCommentaryWindow = { commentaryAbbreviation, reference ->
                onEvent(WorkspaceUiEvent.CommentaryOpenArticle(commentaryAbbreviation, reference))
            },
        )
        is WorkspaceOverlay.FavoriteItems -> FavoriteItemsHost(
            dependencies = dependencies.favoriteItems,
            kind = overlay.kind,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onOpenDictionaryTopic = { module, topic ->
                onEvent(WorkspaceUiEvent.DictionaryOpenSearchResult(moduleAbbreviation = module, topic = topic))
            },
            onOpenCommentary = { module, key ->
                onEvent(
                    WorkspaceUiEvent.CommentaryOpenArticle(
                        moduleAbbreviation = module,
                        reference = BibleReference(key.bookNumber, key.chapterNumber, key.verseNumber),
                    ),
                )
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.StrongNumberUsage -> StrongNumberUsageHost(
            dependencies = dependencies.strongNumberUsage,
            hostSize = context.hostSize,
            strongTopic = overlay.topic,
            currentBibleModuleAbbreviation = moduleAbbreviation,
            currentBibleReference = bibleContent?.currentBibleReference(),
            profilePrefs = profilePrefs,
            dictionaryTopicHistories = context.windows.mapNotNull { window ->
                (window.content as? WorkspaceWindowContent.Dictionary)?.pairedTopicNavigationHistory
            },
            contentScalePercentage = context.state.studyContentScalePercentage,
            copyingSetId = context.state.copyingSet,
            sharingSetId = context.state.sharingSet,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onVersesSharingPreferencesChanged = { preferences, action ->
                onEvent(WorkspaceUiEvent.VersesSharingPreferencesChanged(preferences = preferences, action = action))
            },
            onNavigateToVerse = { _, reference -> goToReference(bibleWindowId, reference) },
            onOpenVersesInDifferentModules = { request ->
                onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.VersesInDifferentModules(request)))
            },
            onDownloadMoreModules = { onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.ModuleManagement())) },
            onClearStrongNumberEntryHistory = { onEvent(WorkspaceUiEvent.ClearStrongNumberEntryHistory) },
            onRememberStrongNumberEntry = { strongNumber -> onEvent(WorkspaceUiEvent.RememberStrongNumberEntry(strongNumber)) },
            onDismiss = dismiss,
        )
        // Changed set names are written back by copying the snapshot with only
        // bookAbbreviation.activeSetNames replaced, leaving every other preference as it was in
        // this composition.
        WorkspaceOverlay.BookAbbreviations -> BookAbbreviationsHost(
            dependencies = dependencies.bookAbbreviations,
            hostSize = context.hostSize,
            activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
            bibleModuleAbbreviation = moduleAbbreviation,
            displayLanguageCode = context.displayLanguageCode,
            onActiveSetNamesChanged = { names ->
                onProfilePrefsChanged(profilePrefs.copy(bookAbbreviation = profilePrefs.bookAbbreviation.copy(activeSetNames = names)))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.Annotations -> AnnotationsHost(
            dependencies = dependencies.annotations,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            activeCollectionId = context.state.activeAnnotationCollection,
            moduleAbbreviation = moduleAbbreviation,
            currentReference = bibleContent?.currentBibleReference(),
            bibleShownFeatures = context.state.resolvedShownFeatures(bibleWindowId),
            onProfilePrefsChanged = onProfilePrefsChanged,
            onActiveCollectionChanged = { collectionId ->
                onEvent(WorkspaceUiEvent.ActiveAnnotationCollectionChanged(collectionId))
            },
            onAnnotationSelected = { reference -> goToReference(bibleWindowId, reference) },
            onDismiss = dismiss,
            openListSettings = overlay.openListSettings,
        )
        is WorkspaceOverlay.ModuleSelection -> {
            // The window the selection was opened for, found by id. It is null if that window no
            // longer exists; then isLexicon is false and the selected abbreviation falls to the
            // empty string.
            val window = context.windows.firstOrNull { it.id == overlay.windowId }
            // True only for a dictionary window whose kind is LEXICON. Any other content, or a
            // missing window, counts as a plain dictionary in the title and event choices below.
            val isLexicon = (window?.content as? WorkspaceWindowContent.Dictionary)?.windowKind == DictionaryWindowKind.LEXICON
            // Null while the installed modules are still loading.
            val modules by produceState<List<InstalledModule>?>(null, overlay.kind) {
                // Keyed on the module kind, so the list is loaded again only when the kind
                // changes. Until the load completes, modules stays null; the host then gets an
                // empty list and the loading message.
                value = dependencies.bibleModuleSelection.moduleCatalogRepository.listInstalledModules(overlay.kind)
            }
            // Selecting a module calls dismiss first and then sends the selection event; asking
            // for more modules pushes module management filtered to this overlay's kind.
            ModuleSelectionHost(
                dependencies = dependencies.bibleModuleSelection.moduleSelection,
                title = stringResource(
                    when {
                        // The kind is tested before the lexicon flag. A BIBLE overlay therefore
                        // always gets the Bible title, even for a window that holds a lexicon.
                        overlay.kind == ModuleKind.BIBLE -> Res.string.module_selection_bible_dialog_title
                        // Commentary modules reuse the title string of the commentaries-for-verse
                        // module list.
                        overlay.kind == ModuleKind.COMMENTARY -> Res.string.commentaries_for_verse_modules_title
                        // Reached only for kinds other than BIBLE and COMMENTARY; the window's
                        // dictionary kind then decides between the lexicon title and the
                        // dictionary-window title.
                        isLexicon -> Res.string.module_selection_lexicon_dialog_title
                        else -> Res.string.module_selection_dictionary_window_dialog_title
                    },
                ),
                hostSize = context.hostSize,
                kind = overlay.kind,
                modules = modules.orEmpty(),
                selectedAbbreviation = when (val content = window?.content) {
                    is WorkspaceWindowContent.Bible -> content.moduleAbbreviation
                    is WorkspaceWindowContent.Commentary -> content.moduleAbbreviation
                    is WorkspaceWindowContent.Dictionary -> content.moduleAbbreviation
                    else -> ""
                },
                profilePrefs = profilePrefs,
                loadingMessage = if (modules == null) stringResource(Res.string.module_selection_loading) else null,
                showDownloadMoreModules = true,
                displayLanguageCode = context.displayLanguageCode,
                defaultSetName = stringResource(Res.string.module_selection_default_set_name),
                onProfilePrefsChanged = onProfilePrefsChanged,
                onModuleSelected = { module ->
                    dismiss()
                    onEvent(
                        when {
                            // The same tests in the same order as the title, so the event sent
                            // always agrees with the title shown. A Bible pick goes to
                            // BibleModuleSelected for the overlay's window.
                            overlay.kind == ModuleKind.BIBLE -> WorkspaceUiEvent.BibleModuleSelected(overlay.windowId, module.abbreviation)
                            // A commentary pick goes to the commentary event for the same window
                            // id.
                            overlay.kind == ModuleKind.COMMENTARY -> WorkspaceUiEvent.CommentaryModuleSelected(overlay.windowId, module.abbreviation)
                            // A lexicon window gets its own event; every remaining case, including
                            // a missing window, is sent as a dictionary module selection.
                            isLexicon -> WorkspaceUiEvent.LexiconModuleSelected(overlay.windowId, module.abbreviation)
                            else -> WorkspaceUiEvent.DictionaryModuleSelected(overlay.windowId, module.abbreviation)
                        },
                    )
                },
                onDownloadMoreModules = {
                    onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.ModuleManagement(overlay.kind)))
                },
                onDismiss = dismiss,
            )
        }
        is WorkspaceOverlay.PositionSelection -> {
            // Looks up the overlay's own window, not the chosen Bible window, so the picker works
            // on the window it was opened from.
            val window = context.windows.firstOrNull { it.id == overlay.windowId }
            // Null when the window is gone or no longer shows a Bible.
            val content = window?.content as? WorkspaceWindowContent.Bible
            // When there is no Bible content, nothing is drawn, and this branch does not remove
            // the entry from the stack.
            if (content != null) {
                // For a word-pronunciation pin, the chosen reference is sent straight to that
                // window's view model instead of as a workspace event. A reference without a verse
                // number counts as verse 1: choosing book 43, chapter 3 sets the place 43:3:1.
                BiblePositionSelectionHost(
                    dependencies = dependencies.biblePositionSelection,
                    hostSize = context.hostSize,
                    moduleAbbreviation = content.moduleAbbreviation,
                    currentReference = content.currentBibleReference(),
                    profilePrefs = profilePrefs,
                    onProfilePrefsChanged = onProfilePrefsChanged,
                    onReferenceSelected = { reference ->
                        dismiss()
                        if (overlay.forWordPronunciationPin) {
                            // The chosen verse becomes the place of the word being edited.
                            dependencies.bibleWindow.viewModelForWindow(overlay.windowId).onEvent(
                                BibleWindowUiEvent.SetWordPronunciationPlace(
                                    reference.bookNumber,
                                    reference.chapterNumber,
                                    reference.verseNumber ?: 1,
                                ),
                            )
                        } else {
                            // Ordinary selection: the dismiss above runs first, then the reference
                            // goes to the overlay's window.
                            goToReference(overlay.windowId, reference)
                        }
                    },
                    onDismiss = dismiss,
                )
            }
        }
        is WorkspaceOverlay.PositionEntry -> {
            // Like position selection, the window is found by the overlay's id and must show a
            // Bible.
            val content = context.windows.firstOrNull { it.id == overlay.windowId }?.content as? WorkspaceWindowContent.Bible
            // Without Bible content nothing is drawn, and this branch does not dismiss the entry.
            if (content != null) {
                // The entry screen gets no hostSize, unlike the selection screen. On a choice it
                // dismisses first and then navigates the overlay's window.
                BiblePositionEntryHost(
                    dependencies = dependencies.biblePositionSelection,
                    moduleAbbreviation = content.moduleAbbreviation,
                    currentReference = content.currentBibleReference(),
                    profilePrefs = profilePrefs,
                    onProfilePrefsChanged = onProfilePrefsChanged,
                    onReferenceSelected = { reference ->
                        dismiss()
                        goToReference(overlay.windowId, reference)
                    },
                    onDismiss = dismiss,
                )
            }
        }
        is WorkspaceOverlay.Remarks -> RemarksReviewHost(
            dependencies = dependencies.remarksReview,
            hostSize = context.hostSize,
            initialModuleAbbreviation = moduleAbbreviation,
            currentBibleReference = bibleContent?.currentBibleReference(),
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onRemarkSelected = { _, reference -> goToReference(bibleWindowId, reference) },
            onDismiss = dismiss,
            bookSetSelectionOverride = overlay.bookSetOverride,
        )
        // isTopOverlay is true only when this entry's id matches the last entry in the stack. A
        // selection sends the plan item event, then navigation in the chosen Bible window, and
        // closes the overlay last.
        WorkspaceOverlay.ReadingPlans -> ReadingPlansHost(
            dependencies = dependencies.readingPlans,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            moduleAbbreviation = moduleAbbreviation,
            isTopOverlay = context.state.overlays.lastOrNull()?.id == entry.id,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onItemSelected = { reference, item, _ ->
                // The tapped item becomes the plan's current one: the Bible window shows it and
                // marks it read when its end is in view.
                onEvent(WorkspaceUiEvent.ReadingPlanItemSelected(item))
                goToReference(bibleWindowId, reference)
                dismiss()
            },
            onDownloadMorePlans = {
                onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.ModuleManagement(ModuleKind.READING_PLAN)))
            },
            onDismiss = dismiss,
        )
        // The dashboard combines reading plans, reading places and memorization. Its open actions
        // push further overlays above it, which makes its isTopOverlay false. A tapped plan item
        // is handled in the same order as in the reading-plans branch.
        WorkspaceOverlay.Dashboard -> DashboardHost(
            readingPlansDependencies = dependencies.readingPlans,
            memorizeCollectionRepository = dependencies.memorize.memorizeCollectionRepository,
            versificationCoordinator = dependencies.versificationCoordinator,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            moduleAbbreviation = moduleAbbreviation,
            isTopOverlay = context.state.overlays.lastOrNull()?.id == entry.id,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onItemSelected = { reference, item, _ ->
                // As in the reading-plans dialog: the tapped item becomes the plan's current one.
                onEvent(WorkspaceUiEvent.ReadingPlanItemSelected(item))
                goToReference(bibleWindowId, reference)
                dismiss()
            },
            onOpenReadingPlans = { onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.ReadingPlans)) },
            onOpenReadingPlaces = { onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.ReadingPlaces)) },
            onOpenMemorize = { onEvent(WorkspaceUiEvent.OpenMemorize()) },
            onOpenMemorizePreview = { onEvent(WorkspaceUiEvent.OpenMemorize(openSelectedPreview = true)) },
            onReadingPlaceSelected = { place ->
                onEvent(WorkspaceUiEvent.NavigateToReadingPlaceAfterDashboard(bibleWindowId, place))
            },
            onDashboardArrangementChanged = { arrangement ->
                onEvent(WorkspaceUiEvent.DashboardArrangementChanged(arrangement))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.WidgetSettings -> WidgetSettingsHost(
            dependencies = dependencies.widgetSettings,
            hostSize = context.hostSize,
            instanceId = overlay.instanceId,
            androidAppWidgetId = overlay.androidAppWidgetId,
            isInitialPlacement = overlay.isInitialPlacement,
            useNightColors = context.appearanceMode == AppearanceMode.NIGHT,
            onDismissOk = dismiss,
            onDismissCancel = dismiss,
        )
        is WorkspaceOverlay.AnnotationsForVerse -> AnnotationsForVerseHost(
            dependencies = dependencies.annotationsForVerse,
            hostSize = context.hostSize,
            request = overlay.request,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onGoToReference = { reference -> goToReference(bibleWindowId, reference) },
            onOpenAnnotationEditor = { request, editingAnnotationId ->
                onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.AnnotationBibleEditor(request, editingAnnotationId)))
            },
            onOpenAnnotationsForCategory = { collectionId ->
                onEvent(WorkspaceUiEvent.ActiveAnnotationCollectionChanged(collectionId))
                onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.Annotations()))
            },
            onAnnotationsContentChanged = context.onAnnotationsContentReloadRequest,
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.AnnotationBibleEditor -> AnnotationBibleEditorHost(
            dependencies = dependencies.annotationsForVerse,
            hostSize = context.hostSize,
            request = overlay.request,
            profilePrefs = profilePrefs,
            editingAnnotationId = overlay.editingAnnotationId,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onSaved = {
                dismiss()
                context.onAnnotationsContentReloadRequest()
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.SubheadingsSettings -> SubheadingsSettingsAndModulesPickerHost(
            dependencies = dependencies.subheadings,
            hostSize = context.hostSize,
            bibleModuleAbbreviation = overlay.moduleAbbreviation,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = dismiss,
        )
        // Shortcuts and automatic screen-off show defaults when there is no device state. Changes
        // to them are sent only when device state exists, as a copy with one field replaced;
        // without it the change is dropped.
        WorkspaceOverlay.WorkspaceSettings -> WorkspaceSettingsHost(
            dependencies = dependencies.workspaceSettings,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            activeBibleWindowId = bibleWindow?.id,
            onProfilePrefsChanged = onProfilePrefsChanged,
            actionShortcuts = context.deviceAppState?.actionShortcuts ?: FrequentActionDefaults.map,
            automaticScreenOff = context.deviceAppState?.automaticScreenOff ?: AutomaticScreenOff.DEFAULT,
            onActionShortcutsChanged = { shortcuts ->
                context.deviceAppState?.let { onEvent(WorkspaceUiEvent.DeviceAppStateChanged(it.copy(actionShortcuts = shortcuts))) }
            },
            onAutomaticScreenOffChanged = { screenOff ->
                context.deviceAppState?.let { onEvent(WorkspaceUiEvent.DeviceAppStateChanged(it.copy(automaticScreenOff = screenOff))) }
            },
            onOpenOverlay = { next -> onEvent(WorkspaceUiEvent.PushOverlay(next)) },
            onDismiss = dismiss,
        )
        // The names of the available styles are taken from the catalog entries. The default is the
        // global style name, and closing uses CloseAppearanceStyleAutoSelect.
        WorkspaceOverlay.AppearanceStyleAutoSelect -> AppearanceStyleAutoSelectHost(
            dependencies = dependencies.appearanceStyleAutoSelect,
            hostSize = context.hostSize,
            appearance = profilePrefs.appearance,
            styleNames = context.appearanceStyleCatalog.map { it.name },
            autoSelectLanguages = context.autoSelectLanguages,
            installedBibleModules = context.installedBibleModules,
            displayLanguageCode = context.displayLanguageCode,
            defaultStyleName = context.state.globalAppearanceStyleName,
            onWorkspaceEvent = onEvent,
            onDismiss = { onEvent(WorkspaceUiEvent.CloseAppearanceStyleAutoSelect) },
        )
        is WorkspaceOverlay.WorkspaceContentScale -> WorkspaceContentScaleHost(
            dependencies = dependencies.workspaceContentScale,
            windowId = overlay.windowId,
            hasBibleWindow = bibleWindow != null,
            focus = overlay.focus,
            initialBiblePercentage = context.state.committedBibleContentScalePercentage(overlay.windowId),
            initialStudyPercentage = context.state.studyContentScalePercentage,
            initialNotesPercentage = context.state.notesContentScalePercentage,
            initialInterfacePercentage = context.state.interfaceScalePercentage,
            bibleBodyTextStyle = context.appearanceStyle.bible.verseTextStyle,
            studyBodyTextStyle = context.appearanceStyle.study.resolvedBodyTextStyle(context.appearanceStyle.interfaceAppearance),
            notesBodyTextStyle = context.appearanceStyle.study.resolvedBodyTextStyle(context.appearanceStyle.interfaceAppearance),
            onPreviewChanged = context.onWorkspaceContentScaleAxesPreviewChange,
            onCommitted = { bible, study, notes, interfaceScale ->
                context.onWorkspaceContentScaleAxesPreviewChange(null, null, null)
                onEvent(WorkspaceUiEvent.WorkspaceContentScaleDialogCommitted(overlay.windowId, bible, study, notes, interfaceScale))
            },
            onCopyBibleScaleToOtherWindows = { windowId, percentage ->
                onEvent(WorkspaceUiEvent.WorkspaceContentScaleChanged(windowId, percentage))
            },
            onCancel = {
                context.onWorkspaceContentScaleAxesPreviewChange(null, null, null)
                onEvent(WorkspaceUiEvent.CloseWorkspaceContentScale)
            },
        )
        is WorkspaceOverlay.BibleModuleIntroduction -> {
            // Bible content of the overlay's window, or null when that window is missing or shows
            // something else.
            val content = context.windows.firstOrNull { it.id == overlay.windowId }?.content as? WorkspaceWindowContent.Bible
            // Keyed on the module and the book number, so a change of either reloads the
            // introduction. The value stays null while loading.
            val introduction by produceState<BibleModuleIntroduction?>(null, content?.moduleAbbreviation, overlay.bookNumber) {
                // With no Bible content the loader is not called and the value stays null, so no
                // dialog appears; this branch does not dismiss the entry in that case.
                value = content?.let { dependencies.bibleModuleIntroductionLoader.load(it.moduleAbbreviation, overlay.bookNumber) }
            }
            // The dialog appears only after loading succeeds. A hyperlink in it closes the dialog
            // and then navigates the overlay's window.
            introduction?.let { loaded ->
                BibleModuleIntroductionDialog(
                    introduction = loaded,
                    onBibleHyperlinkActivated = { reference ->
                        dismiss()
                        goToReference(overlay.windowId, reference)
                    },
                    onDismiss = dismiss,
                )
            }
        }
        is WorkspaceOverlay.StyleSelection -> {
            // The window is needed for its bounds as well as its content, so a missing window
            // draws nothing.
            val window = context.windows.firstOrNull { it.id == overlay.windowId }
            // A window that exists but is not a Bible window still gets the selector, without a
            // module language or an auto-selected style.
            if (window != null) {
                // Null for non-Bible windows; all module-based suggestions below then fall back to
                // null or empty values.
                val content = window.content as? WorkspaceWindowContent.Bible
                // The auto-selected style depends on the language of the window's module.
                val moduleLanguage by produceState("", content?.moduleAbbreviation) {
                    // Keyed only on the module abbreviation, so a book change alone does not load
                    // the language again. The empty string stands until the load returns.
                    value = content?.let {
                        // The language is asked for using the book currently shown in the window.
                        context.loadBibleModuleLanguage(it.moduleAbbreviation, it.currentBibleReference().bookNumber)
                    }.orEmpty()
                }
                // Null when the window is not a Bible window, which also makes
                // autoSelectionAvailable false.
                val suggestedStyleName = content?.let {
                    // The suggestion uses the module and its language, so it may change once the
                    // language load finishes.
                    context.state.suggestedAutoSelectedAppearanceStyleName(it.moduleAbbreviation, moduleLanguage)
                }
                // Common style choices and window style choices go to different events; only the
                // window events carry the overlay's window id. Closing uses
                // CloseBibleWindowStyleSelection.
                BibleWindowStyleSelectionHost(
                    dependencies = dependencies.bibleWindowStyleSelection,
                    hostSize = context.hostSize,
                    windowId = overlay.windowId,
                    windowBounds = window.bounds,
                    inDialog = overlay.inDialog,
                    controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                    commonStyleName = context.state.globalAppearanceStyleName,
                    windowStyleName = context.state.explicitWindowAppearanceStyleName(overlay.windowId),
                    autoSelectedStyleName = suggestedStyleName,
                    autoSelectionEnabled = context.state.windowAppearanceStyleAutoSelected(overlay.windowId),
                    autoSelectionAvailable = suggestedStyleName != null,
                    inheritsCommonColors = context.state.windowInheritsCommonStyleColors(overlay.windowId),
                    catalog = context.appearanceStyleCatalog,
                    onCommonStyleSelected = { name -> onEvent(WorkspaceUiEvent.ApplyCommonAppearanceStyle(name)) },
                    onWindowStyleSelected = { name -> onEvent(WorkspaceUiEvent.ApplyWindowAppearanceStyle(overlay.windowId, name)) },
                    onAutoSelectionToggled = { onEvent(WorkspaceUiEvent.ToggleWindowAppearanceStyleAutoSelection(overlay.windowId)) },
                    onInheritsCommonColorsChanged = { inherits ->
                        onEvent(WorkspaceUiEvent.WindowInheritsCommonStyleColorsChanged(overlay.windowId, inherits))
                    },
                    onOpenAutoSelectSetup = { onEvent(WorkspaceUiEvent.OpenAppearanceStyleAutoSelect) },
                    onOpenStylesWindow = { onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.AppearanceStyle())) },
                    onDismiss = { onEvent(WorkspaceUiEvent.CloseBibleWindowStyleSelection) },
                )
            }
        }
        // Module picker for cross-references shown inside Bible text, for the chosen Bible
        // window's module and current book.
        WorkspaceOverlay.CrossReferencesInBibleTextModulesPicker -> CrossReferencesInBibleTextModulesPickerHost(
            dependencies = dependencies.crossReferencesForVerse,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            bibleModuleAbbreviation = moduleAbbreviation,
            currentBookNumber = bibleContent?.currentReference?.bookNumber,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = dismiss,
        )
        // Picker for the dedicated cross-reference window's modules; it depends on no Bible window
        // or book.
        WorkspaceOverlay.CrossReferencesInDedicatedWindowModulesPicker -> CrossReferencesInDedicatedWindowModulesPickerHost(
            dependencies = dependencies.crossReferencesForVerse,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = dismiss,
        )
        // Commentary modules shown inside Bible text, set up like the cross-reference picker for
        // the chosen Bible window.
        WorkspaceOverlay.CommentariesInBibleTextModulesPicker -> CommentariesInBibleTextModulesPickerHost(
            dependencies = dependencies.commentaryForVerse,
            hostSize = context.hostSize,
            profilePrefs = profilePrefs,
            bibleModuleAbbreviation = moduleAbbreviation,
            currentBookNumber = bibleContent?.currentReference?.bookNumber,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = dismiss,
        )
        // Edits only bible.strongShowing, sending a copy of the snapshot with that field replaced.
        WorkspaceOverlay.StrongNumberShowingSettings -> StrongNumberShowingSettingsDialog(
            settings = profilePrefs.bible.strongShowing,
            onSettingsChange = { settings ->
                onProfilePrefsChanged(profilePrefs.copy(bible = profilePrefs.bible.copy(strongShowing = settings)))
            },
            onDismiss = dismiss,
            replacementLexiconSelector = dependencies.strongReplacementLexiconSelector,
        )
        // A single change writes both the interlinear rows and the current lexicon abbreviation in
        // one copied ProfilePrefs, so both values reach the handler in the same event.
        WorkspaceOverlay.InterlinearRowsSettings -> InterlinearRowsSettingsDialog(
            settings = profilePrefs.bible.interlinearRows,
            lexiconAbbreviation = profilePrefs.dictionary.currentLexiconAbbreviation,
            onSettingsChange = { settings, lexiconAbbreviation ->
                onProfilePrefsChanged(
                    profilePrefs.copy(
                        bible = profilePrefs.bible.copy(interlinearRows = settings),
                        dictionary = profilePrefs.dictionary.copy(currentLexiconAbbreviation = lexiconAbbreviation),
                    ),
                )
            },
            onDismiss = dismiss,
            replacementLexiconSelector = dependencies.strongReplacementLexiconSelector,
        )
        // Closing first sends WindowArrangementPreviewFinished and then dismisses, so the
        // preview-started event sent at the start of a preview always gets a matching finish.
        WorkspaceOverlay.WindowArrangement -> WindowArrangementPopup(
            arrangement = context.state.arrangement,
            landscape = context.state.landscapeHost,
            freeArrangement = context.state.freeArrangement,
            showGrips = profilePrefs.workspace.showWindowResizeGrips,
            onPreviewStarted = { onEvent(WorkspaceUiEvent.WindowArrangementPreviewStarted) },
            onLayoutSelected = { mode -> onEvent(WorkspaceUiEvent.LayoutSelected(mode)) },
            onFlowRulesChanged = { rules -> onEvent(WorkspaceUiEvent.FlowRulesChanged(rules)) },
            onFreeArrangementChanged = { free -> onEvent(WorkspaceUiEvent.FreeArrangementChanged(free)) },
            onShowGripsChanged = { show -> onEvent(WorkspaceUiEvent.ShowWindowResizeGripsChanged(show)) },
            onReset = { onEvent(WorkspaceUiEvent.ResetArrangement) },
            onDismiss = {
                onEvent(WorkspaceUiEvent.WindowArrangementPreviewFinished)
                dismiss()
            },
        )
        is WorkspaceOverlay.NotesSelect -> NotesSelectHost(
            dependencies = dependencies.notesSelect,
            hostSize = context.hostSize,
            windowId = overlay.windowId,
            folderRelativePath = overlay.folderRelativePath,
            currentNoteRelativePath = overlay.currentNoteRelativePath,
            noteProfile = profilePrefs.note,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onNoteOpened = { path, folderRelativePath, _ ->
                dismiss()
                onEvent(WorkspaceUiEvent.NotesNoteOpened(overlay.windowId, path, folderRelativePath))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.NotesSearch -> NotesSearchHost(
            dependencies = dependencies.notesSearch,
            hostSize = context.hostSize,
            initialQuery = overlay.initialQuery,
            folderRelativePath = overlay.folderRelativePath,
            noteProfile = profilePrefs.note,
            onNoteProfileChanged = { note -> onProfilePrefsChanged(profilePrefs.copy(note = note)) },
            onNoteSelected = { path, query, occurrence ->
                dismiss()
                if (path != null) {
                    // Dismiss has already run; the chosen note opens in the overlay's window
                    // together with the search folder. A null path only closes the search.
                    onEvent(WorkspaceUiEvent.NotesNoteOpened(overlay.windowId, path.relativePath, overlay.folderRelativePath))
                    // Pending search focus is cleared before the coroutine below sets focus on the
                    // chosen occurrence.
                    context.onPendingNotesSearchFocusChange(null)
                    // The screen's scope outlives this overlay, which the dismiss above closes.
                    scope.launch { context.focusNotesSearchOccurrence(path, query, occurrence, overlay.windowId) }
                }
            },
            onDismiss = dismiss,
        )
        // The offered buttons are the chosen Bible window's own buttons, followed by the main-menu
        // favorite buttons. The favorites list is built a second time with the same arguments for
        // its ids.
        WorkspaceOverlay.BibleWindowControlButtons -> BibleWindowControlButtonConfigurationDialog(
            hostSize = context.hostSize,
            arrangement = context.state.bibleWindowControlButtonArrangement,
            buttons = bibleWindowControlButtons(
                bibleContent?.currentBibleReference(),
                bibleContent?.navigationHistory ?: SavedBibleNavigationHistory.EMPTY,
                profilePrefs.bible.interaction.takingIntoAccountModuleInNavigationHistory,
                profilePrefs.bible.interaction.bibleWordActions.hyperlink,
                context.state.bibleWindowControlButtonArrangement.normalizedWordLookupActionTextButtonMaxStandardWidths(),
                shownFeatures = context.state.resolvedShownFeatures(bibleWindowId),
            ) + mainMenuFavoriteControlButtons(context.state.mainMenuArrangement, bibleContent?.currentBibleReference()),
            mainMenuFavoriteButtonIds = mainMenuFavoriteControlButtons(context.state.mainMenuArrangement, bibleContent?.currentBibleReference()).map { it.id },
            onArrangementChanged = { arrangement ->
                onEvent(WorkspaceUiEvent.BibleWindowControlButtonArrangementChanged(arrangement))
            },
            onDismiss = dismiss,
        )
        // Uses the active window only when it shows a commentary; otherwise the buttons of the
        // current-verse show mode are offered.
        WorkspaceOverlay.CommentaryWindowControlButtons -> CommentaryWindowControlButtonConfigurationDialog(
            hostSize = context.hostSize,
            arrangement = context.state.commentaryWindowControlButtonArrangement,
            // The buttons of the active commentary window's show mode.
            buttons = commentaryWindowControlButtons(
                showMode = (context.windows.firstOrNull { it.id == context.activeWindowId }?.content as? WorkspaceWindowContent.Commentary)
                    ?.showMode ?: CommentaryShowMode.CURRENT_VERSE,
            ),
            onArrangementChanged = { arrangement ->
                onEvent(WorkspaceUiEvent.CommentaryWindowControlButtonArrangementChanged(arrangement))
            },
            onDismiss = dismiss,
        )
        // Every state flag is set so that each button a dictionary window can show is listed.
        WorkspaceOverlay.DictionaryWindowControlButtons -> DictionaryWindowControlButtonConfigurationDialog(
            hostSize = context.hostSize,
            arrangement = context.state.dictionaryWindowControlButtonArrangement,
            // Every button a dictionary window can show is offered.
            buttons = dictionaryWindowControlButtons(
                hasTopic = true,
                hasPairedStrongTopic = true,
                canNavigateBack = true,
                canNavigateForward = true,
                isFavoriteTopic = false,
                isMaximized = false,
            ),
            onArrangementChanged = { arrangement ->
                onEvent(WorkspaceUiEvent.DictionaryWindowControlButtonArrangementChanged(arrangement))
            },
            onDismiss = dismiss,
        )
        // Both navigation flags are true, so the previous and next buttons are included for
        // arrangement.
        WorkspaceOverlay.NoteWindowControlButtons -> NoteWindowControlButtonConfigurationDialog(
            hostSize = context.hostSize,
            arrangement = context.state.noteWindowControlButtonArrangement,
            buttons = noteWindowControlButtons(canNavigatePrevious = true, canNavigateNext = true),
            onArrangementChanged = { arrangement ->
                onEvent(WorkspaceUiEvent.NoteWindowControlButtonArrangementChanged(arrangement))
            },
            onDismiss = dismiss,
        )
        // Formatting buttons need no window state; only the saved arrangement is read.
        WorkspaceOverlay.NoteFormattingControlButtons -> NoteFormattingControlButtonConfigurationDialog(
            hostSize = context.hostSize,
            arrangement = context.state.noteFormattingControlButtonArrangement,
            buttons = noteFormattingControlButtons(),
            onArrangementChanged = { arrangement ->
                onEvent(WorkspaceUiEvent.NoteFormattingControlButtonArrangementChanged(arrangement))
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.SingleChapterModeSettings -> {
            // Null when the overlay's window does not show a Bible; the host below then falls back
            // to the chosen Bible window.
            val content = context.windows.firstOrNull { it.id == overlay.windowId }?.content as? WorkspaceWindowContent.Bible
            // Draws even without a Bible window, with an empty module and a null book. Settings
            // changes replace only bible.interaction.singleChapterMode in a copy of the snapshot.
            SingleChapterModeSettingsHost(
                dispatcherProvider = dependencies.annotations.dispatcherProvider,
                moduleDataSource = dependencies.annotations.moduleDataSource,
                hostSize = context.hostSize,
                profilePrefs = profilePrefs,
                settings = profilePrefs.bible.interaction.singleChapterMode,
                bibleModuleAbbreviation = content?.moduleAbbreviation ?: moduleAbbreviation,
                currentBookNumber = (content ?: bibleContent)?.currentReference?.bookNumber,
                onSettingsChange = { settings ->
                    onProfilePrefsChanged(
                        profilePrefs.copy(
                            bible = profilePrefs.bible.copy(
                                interaction = profilePrefs.bible.interaction.copy(singleChapterMode = settings),
                            ),
                        ),
                    )
                },
                onProfilePrefsChanged = onProfilePrefsChanged,
                onDismiss = dismiss,
            )
        }
        is WorkspaceOverlay.BibleWindowFeatures -> {
            // Feature settings exist only for a Bible window; the overlay's window is found by id.
            val content = context.windows.firstOrNull { it.id == overlay.windowId }?.content as? WorkspaceWindowContent.Bible
            // Without Bible content nothing is drawn, and this branch does not dismiss the entry.
            if (content != null) {
                // Every module-scoped event below uses this abbreviation, read when the branch is
                // composed.
                val module = content.moduleAbbreviation
                // Keyed on the module and false until the check returns, so Strong-related choices
                // start from the no-numbers state.
                val moduleContainsStrongNumbers by produceState(false, module) {
                    // Runs in the produceState coroutine, so the check does not block composition.
                    value = context.loadBibleModuleContainsStrongNumbers(module)
                }
                // Null when no features are stored for this module; then stored and engaged both
                // read false.
                val moduleShownFeatures = profilePrefs.bible.interaction.moduleShownFeatures[module]
                // When the state has no edit scope for the window, it counts as this window only.
                // A long press pushes a settings overlay only when bibleWindowFeatureSettings
                // returns one.
                BibleWindowFeaturesSettingsDialog(
                    menu = BibleWindowControlMenuProps(
                        shownFeatures = context.state.displayShownFeatures(overlay.windowId),
                        moduleContainsStrongNumbers = moduleContainsStrongNumbers,
                        singleChapterEnabled = profilePrefs.bible.interaction.singleChapterMode.enabled,
                        forThisWindowOnly = context.state.menuEditScopeThisWindowOnly(overlay.windowId) ?: true,
                        onForThisWindowOnlyChanged = { thisWindowOnly ->
                            onEvent(WorkspaceUiEvent.BibleWindowMenuEditScopeChanged(overlay.windowId, thisWindowOnly))
                        },
                        moduleAbbreviation = module,
                        moduleShownFeaturesStored = moduleShownFeatures != null,
                        moduleShownFeaturesEngaged = moduleShownFeatures?.engaged == true,
                        onCopySettingsToOtherWindows = { includingModules ->
                            onEvent(WorkspaceUiEvent.CopyBibleWindowFeaturesToOthers(overlay.windowId, includingModules))
                        },
                        onModuleShownFeaturesCreated = {
                            onEvent(WorkspaceUiEvent.CreateModuleBibleShownFeatures(overlay.windowId, module))
                        },
                        onModuleShownFeaturesEngaged = { engaged ->
                            onEvent(WorkspaceUiEvent.ModuleBibleShownFeaturesEngaged(module, engaged))
                        },
                        onModuleShownFeaturesDeleted = { onEvent(WorkspaceUiEvent.DeleteModuleBibleShownFeatures(module)) },
                        onShownFeatureToggled = { featureId ->
                            onEvent(WorkspaceUiEvent.BibleWindowShownFeatureToggled(overlay.windowId, featureId))
                        },
                        // A long press opens the feature's own settings, when it has any.
                        onShownFeatureLongPressed = { featureId ->
                            WorkspaceOverlay.bibleWindowFeatureSettings(featureId, overlay.windowId, module)
                                ?.let { onEvent(WorkspaceUiEvent.PushOverlay(it)) }
                        },
                    ),
                    onDismiss = dismiss,
                )
            }
        }
        // A dialog of its own, as the settings screen it is opened from is one.
        WorkspaceOverlay.VersesSharingSettings -> Dialog(
            onDismissRequest = dismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // A full-size box aligned to the top start, because the dialog does not use the
            // platform default width.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The window state is built from the chosen Bible window; without one it takes
                // BibleWindowState's default reference. The module options list drops a blank
                // abbreviation, so it is empty when there is no Bible window. The primary action
                // saves the preferences and then dismisses.
                VersesSharingHost(
                    dependencies = dependencies.versesSharing,
                    hostSize = context.hostSize,
                    mode = VersesSharingDialogMode.SETTINGS,
                    context = VersesSharingDialogContext.BIBLE_WINDOW,
                    windowState = BibleWindowState(
                        moduleAbbreviation = moduleAbbreviation,
                        currentReference = bibleContent?.currentBibleReference() ?: BibleWindowState().currentReference,
                    ),
                    preferences = VersesSharingPreferences.fromProfilePrefs(profilePrefs, context.state.copyingSet, context.state.sharingSet),
                    expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
                    moduleAbbreviationOptions = listOf(moduleAbbreviation).filter { it.isNotBlank() },
                    onPreferencesChanged = { preferences, expandedGroups, action ->
                        onEvent(WorkspaceUiEvent.VersesSharingPreferencesChanged(preferences, expandedGroups, action))
                    },
                    onPrimaryAction = { preferences, mode ->
                        onEvent(WorkspaceUiEvent.VersesSharingPreferencesChanged(preferences = preferences, action = mode.toAction()))
                        dismiss()
                    },
                    onDismiss = dismiss,
                )
            }
        }
        is WorkspaceOverlay.BibleActionModeButtons -> {
            // The buttons as the Bible window's selection toolbar offers them now.
            val actionMode = bibleWindow?.let { window ->
                val windowState by dependencies.bibleWindow.viewModelForWindow(window.id).state.collectAsState()
                // The live action mode of the chosen Bible window's view model, collected as state
                // so the dialog follows changes. Without a Bible window, a fresh state with only
                // the overlay's submode is used.
                windowState.actionMode
            } ?: BibleActionModeState(submode = overlay.submode)
            // The submode is forced onto the action state, so the offered buttons and the saved
            // arrangement both belong to the overlay's submode, not to whatever submode the window
            // is in.
            BibleActionModeControlButtonConfigurationDialog(
                hostSize = context.hostSize,
                submode = overlay.submode,
                arrangement = context.state.bibleActionModeButtonArrangements.arrangementFor(overlay.submode),
                buttons = BibleActionModeActions.controlButtons(overlay.submode, actionMode.copy(submode = overlay.submode)),
                onArrangementChanged = { arrangement ->
                    onEvent(WorkspaceUiEvent.BibleActionModeButtonArrangementChanged(overlay.submode, arrangement))
                },
                onDismiss = dismiss,
            )
        }
        else -> Unit
    }
}
