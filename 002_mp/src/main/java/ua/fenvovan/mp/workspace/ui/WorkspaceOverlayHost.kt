package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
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
) {
    val dependencies = context.dependencies
    val onEvent = context.onEvent
    val profilePrefs = context.profilePrefs
    val dismiss = { onEvent(WorkspaceUiEvent.DismissOverlay(entry.id)) }
    val onProfilePrefsChanged = { prefs: ua.fenvovan.mp.domain.profile.ProfilePrefs ->
        onEvent(WorkspaceUiEvent.ProfilePrefsChanged(prefs))
    }
    // The active window when it shows a Bible, otherwise the first shown Bible window.
    val bibleWindow = context.windows.firstOrNull { it.id == context.activeWindowId && it.content is WorkspaceWindowContent.Bible }
        ?: context.windows.firstOrNull { it.shown && it.content is WorkspaceWindowContent.Bible }
    val bibleContent = bibleWindow?.content as? WorkspaceWindowContent.Bible
    val bibleWindowId = bibleWindow?.id.orEmpty()
    val moduleAbbreviation = bibleContent?.moduleAbbreviation.orEmpty()
    val goToReference = { windowId: String, reference: BibleReference ->
        onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = windowId, reference = reference))
    }
    when (val overlay = entry.overlay) {
        WorkspaceOverlay.Help -> HelpHost(
            hostSize = context.hostSize,
            appVersion = dependencies.appVersion,
            clipboard = dependencies.clipboard,
            onOpenTroubleshoot = { onEvent(WorkspaceUiEvent.OpenTroubleshoot) },
            onDismiss = dismiss,
        )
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
                    onEvent(WorkspaceUiEvent.BibleModuleSelected(windowId = overlay.request.windowId, moduleAbbreviation = module))
                }
                goToReference(overlay.request.windowId, reference)
            },
            onDismiss = dismiss,
        )
        is WorkspaceOverlay.CommentarySearch -> CommentarySearchHost(
            dependencies = dependencies.commentariesSearch,
            hostSize = context.hostSize,
            currentModuleAbbreviation = overlay.moduleAbbreviation,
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
            currentModuleAbbreviation = moduleAbbreviation,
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
            currentModuleAbbreviation = moduleAbbreviation,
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
        WorkspaceOverlay.Profiles -> ProfilesHost(
            dependencies = dependencies.profiles,
            hostSize = context.hostSize,
            activeProfilePath = context.deviceAppState?.activeProfilePath.orEmpty(),
            onSwitchProfile = { path -> onEvent(WorkspaceUiEvent.SwitchActiveProfile(path)) },
            onReloadWorkspace = { onEvent(WorkspaceUiEvent.ReloadActiveProfile) },
            onActiveProfileDeviceSettings = { action ->
                when (action) {
                    ProfileDeviceSettingsAction.PUSH -> onEvent(WorkspaceUiEvent.PushActiveProfileDeviceSettings)
                    ProfileDeviceSettingsAction.ADOPT -> onEvent(WorkspaceUiEvent.AdoptActiveProfileDeviceSettings)
                }
            },
            onDismiss = dismiss,
        )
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
        else -> Unit
    }
}
