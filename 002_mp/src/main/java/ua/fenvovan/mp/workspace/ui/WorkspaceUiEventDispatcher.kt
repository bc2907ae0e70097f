/*
 * Routes every workspace UI event to the handler on WorkspaceViewModel that owns that concern,
 * such as layout, bibleWindows, dictionaryLookup, appearance, profiles or overlays. Each branch
 * unpacks the event's fields and passes them on, usually unchanged and under the same names, so
 * the dispatcher holds no state and keeps no order of its own between events. The only value that
 * does not come from the event is troubleshootEmailSubject, which the caller supplies and which
 * reaches only the diagnostic-log branch. workspaceEventDispatcher binds that subject once and
 * returns a plain callback, so UI code can emit events without knowing which handler receives
 * them.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.WorkspaceViewModel

/** Routes workspace UI events to the controller that handles each of them. */
fun WorkspaceViewModel.dispatchWorkspaceUiEvent(
    event: WorkspaceUiEvent,
    troubleshootEmailSubject: String,
) {
    // Used as a statement, so it returns Unit. Branches written with `is` smart-cast the event to
    // that subtype, which lets the branch read its properties such as windowId. Branches without
    // `is` compare the event by equality, and they are used here only where the handler call reads
    // nothing from the event. Each branch makes exactly one handler call, except
    // SetPreferredDictionary, which chooses between two.
    when (event) {
        is WorkspaceUiEvent.WorkspaceSizeChanged -> layout.onWorkspaceSizeChanged(event.layoutSize, event.tileGapPx)
        // Takes no arguments, so anything needed to place or configure the new window must come
        // from the bibleWindows side rather than from the event.
        WorkspaceUiEvent.AddBibleWindow -> bibleWindows.onAddBibleWindow()
        is WorkspaceUiEvent.SwitchBibleWindowWithPrevious -> bibleWindows.onSwitchBibleWindowWithPrevious(event.windowId)
        is WorkspaceUiEvent.SwitchBibleWindowWithNext -> bibleWindows.onSwitchBibleWindowWithNext(event.windowId)
        is WorkspaceUiEvent.LayoutSelected -> layout.onLayoutSelected(event.mode)
        // Preview start and finish are two separate events sent to the same layout handler.
        WorkspaceUiEvent.WindowArrangementPreviewStarted -> layout.onArrangementPreviewStarted()
        // The dispatcher does not check that a finish follows a start. Keeping the two paired is
        // left to the sender and to the layout handler.
        WorkspaceUiEvent.WindowArrangementPreviewFinished -> layout.onArrangementPreviewFinished()
        is WorkspaceUiEvent.FlowRulesChanged -> layout.onFlowRulesChanged(event.rules)
        is WorkspaceUiEvent.FreeArrangementChanged -> layout.onFreeArrangementChanged(event.free)
        // Carries no data. The layout handler gets no hint of which arrangement to reset to, so it
        // has to work that out for itself.
        WorkspaceUiEvent.ResetArrangement -> layout.onResetArrangement()
        is WorkspaceUiEvent.ShowWindowResizeGripsChanged -> layout.onShowWindowResizeGripsChanged(event.show)
        // Undo and the dismissal below both go to layout, so the undo action and its notice are
        // handled by the same object.
        WorkspaceUiEvent.UndoArrangementChange -> layout.onUndoArrangementChange()
        // Only dismisses the notice. This dispatcher makes no undo call on this path.
        WorkspaceUiEvent.DismissArrangementUndoNotice -> layout.dismissArrangementUndoNotice()
        is WorkspaceUiEvent.MainMenuArrangementChanged -> chromeArrangements.onMainMenuArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.DashboardArrangementChanged -> chromeArrangements.onDashboardArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.BibleWindowControlButtonArrangementChanged -> chromeArrangements.onBibleWindowControlButtonArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.CommentaryWindowControlButtonArrangementChanged -> chromeArrangements.onCommentaryWindowControlButtonArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.DictionaryWindowControlButtonArrangementChanged -> chromeArrangements.onDictionaryWindowControlButtonArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.NoteWindowControlButtonArrangementChanged -> chromeArrangements.onNoteWindowControlButtonArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.NoteFormattingControlButtonArrangementChanged -> chromeArrangements.onNoteFormattingControlButtonArrangementChanged(event.arrangement)
        is WorkspaceUiEvent.BibleActionModeButtonArrangementChanged -> bibleActionMode.onBibleActionModeButtonArrangementChanged(event.submode, event.arrangement)
        is WorkspaceUiEvent.BibleActionModeFingerSubmodesChanged -> bibleActionMode.onBibleActionModeFingerSubmodesChanged(event.fingerSubmodes)
        is WorkspaceUiEvent.BibleSelectionModePreferencesChanged -> bibleActionMode.onBibleSelectionModePreferencesChanged(event.preferences)
        is WorkspaceUiEvent.TtsPreferencesChanged -> profiles.onTtsPreferencesChanged(event.preferences)
        is WorkspaceUiEvent.BibleMarkupToolPreferencesChanged -> bibleActionMode.onBibleMarkupToolPreferencesChanged(event.preferences)
        is WorkspaceUiEvent.VersesSharingPreferencesChanged -> bibleActionMode.onVersesSharingPreferencesChanged(event.preferences, event.expandedGroups, event.action)
        is WorkspaceUiEvent.WindowFocus -> layout.onWindowFocus(event.windowId)
        is WorkspaceUiEvent.ActivateBibleWindow -> bibleWindows.activateBibleWindow(event.windowId)
        is WorkspaceUiEvent.WindowClose -> layout.onWindowClose(event.windowId)
        is WorkspaceUiEvent.WindowMaximize -> layout.onWindowMaximize(event.windowId)
        // Unlike WindowMaximize above, this event carries no window id, so the layout handler is
        // not told which window to restore.
        WorkspaceUiEvent.WindowRestore -> layout.onWindowRestore()
        is WorkspaceUiEvent.WindowMoved -> layout.onWindowMoved(event.windowId, event.dragAmount, event.hostSize)
        is WorkspaceUiEvent.WindowResized -> layout.onWindowResized(event.windowId, event.dragAmount, event.hostSize, event.fromLeft, event.fromTop)
        is WorkspaceUiEvent.ProfilePrefsChanged -> profiles.onProfilePrefsChanged(event.content)
        is WorkspaceUiEvent.EnsureStrongReplacementLexicon -> dictionaryPreferences.onEnsureStrongReplacementLexicon(event.uiLanguageCode)
        is WorkspaceUiEvent.ActiveAnnotationCollectionChanged -> profiles.onActiveAnnotationCollectionChanged(event.collectionId)
        is WorkspaceUiEvent.SynchronizeBibleWindowsChanged -> biblePositionSync.onSynchronizeBibleWindowsChanged(event.synchronize)
        is WorkspaceUiEvent.BibleWindowSynchronizationChanged -> biblePositionSync.onBibleWindowSynchronizationChanged(event.windowId, event.synchronize)
        is WorkspaceUiEvent.BibleReferenceTargetWindowChanged -> bibleReferenceLinks.onBibleReferenceTargetWindowChanged(event.windowId)
        is WorkspaceUiEvent.BibleModuleSelected -> bibleWindows.onBibleModuleSelected(event.windowId, event.moduleAbbreviation)
        is WorkspaceUiEvent.FavoriteBibleModuleToggled -> bibleWindows.onFavoriteBibleModuleToggled(event.windowId)
        is WorkspaceUiEvent.FavoriteBibleModuleAssignmentToggled -> bibleWindows.onFavoriteBibleModuleAssignmentToggled(event.windowId)
        // Carries no window id, unlike the two favourite toggles above it. The handler is not told
        // which window's notice to clear.
        WorkspaceUiEvent.ClearFavoriteBibleModuleNotice -> bibleWindows.clearFavoriteBibleModuleNotice()
        is WorkspaceUiEvent.BiblePositionSelected -> bibleWindows.onBiblePositionSelected(
            id = event.windowId,
            reference = event.reference,
            recordInHistory = event.recordInHistory,
            clearReadingPlanItem = event.clearReadingPlanItem,
            smoothScroll = event.smoothScroll,
        )
        is WorkspaceUiEvent.ReadingPlanItemAutoCompleted -> readingPlanItem.onReadingPlanItemAutoCompleted(event.item)
        is WorkspaceUiEvent.ReadingPlanItemSelected -> readingPlanItem.selectCurrentReadingPlanItem(event.item)
        is WorkspaceUiEvent.ReadingPlanAutoSelectNextRequested -> readingPlanItem.onReadingPlanAutoSelectNextRequested(event.item, event.windowId)
        is WorkspaceUiEvent.NavigateHistoryBack -> bibleNavigationHistory.navigateHistoryBack(event.windowId)
        is WorkspaceUiEvent.NavigateHistoryForward -> bibleNavigationHistory.navigateHistoryForward(event.windowId)
        is WorkspaceUiEvent.OpenNavigationHistory -> bibleNavigationHistory.openNavigationHistory(
            windowId = event.windowId,
            clearItemText = event.clearItemText,
            copyItemText = event.copyItemText,
            lastStrongUsageItemText = event.lastStrongUsageItemText,
            lastCrossReferencesItemText = event.lastCrossReferencesItemText,
            anchorButtonId = event.anchorButtonId,
        )
        // Closing takes no arguments, while opening passes the window id, four item texts and an
        // anchor button id. Any of that state needed on close has to be kept by
        // bibleNavigationHistory.
        WorkspaceUiEvent.CloseNavigationHistory -> bibleNavigationHistory.closeNavigationHistory()
        is WorkspaceUiEvent.NavigationHistoryPopupItemSelected -> bibleNavigationHistory.navigateHistoryToPopupItem(event.windowId, event.index)
        is WorkspaceUiEvent.BibleCurrentReferenceChanged -> bibleWindows.onBibleCurrentReferenceChanged(event.windowId, event.reference, event.userInitiated)
        is WorkspaceUiEvent.BibleScrollCommitted -> bibleWindows.onBibleScrollCommitted(event.windowId, event.reference, event.controlPanelHiddenFraction)
        is WorkspaceUiEvent.BibleCommentaryScrollActivity -> commentaryWindows.onBibleCommentaryScrollActivity(event.windowId, event.reference)
        // The two startup signals are separate events with no payload. Each is forwarded as soon
        // as it arrives, in whatever order the UI emits them.
        WorkspaceUiEvent.BibleWindowInitialLoadResolved -> startup.onBibleWindowInitialLoadResolved()
        // Sent to the same startup handler as the initial-load signal above. The dispatcher does
        // not enforce any order between the two.
        WorkspaceUiEvent.BibleWindowForegroundReady -> startup.onBibleWindowForegroundReady()
        is WorkspaceUiEvent.MainMenuTabYFractionChanged -> profiles.onMainMenuTabYFractionChanged(event.yFraction)
        // Opening the troubleshooting screen does not use troubleshootEmailSubject. Only
        // SendDiagnosticLog reads that subject.
        WorkspaceUiEvent.OpenTroubleshoot -> troubleshooting.onOpenTroubleshoot()
        // Close counterpart of the event above. It goes to the same troubleshooting handler, so
        // open and close state stays in one place.
        WorkspaceUiEvent.CloseTroubleshoot -> troubleshooting.onCloseTroubleshoot()
        // Import and export open and close events all go to importExport. That gives one handler
        // control over which of those dialogs is shown.
        WorkspaceUiEvent.OpenImport -> importExport.onOpenImport()
        // Cancelling the initial download for a local import is sent to importExport, not to a
        // download-specific handler.
        WorkspaceUiEvent.CancelInitialDownloadForLocalImport -> importExport.onCancelInitialDownloadForLocalImport()
        // Close counterpart of OpenImport, with no data.
        WorkspaceUiEvent.CloseImport -> importExport.onCloseImport()
        // Export has its own open and close events, separate from import.
        WorkspaceUiEvent.OpenExport -> importExport.onOpenExport()
        // Close counterpart of OpenExport, with no data.
        WorkspaceUiEvent.CloseExport -> importExport.onCloseExport()
        // The cloud-sync screen's open and close go to cloudSync, the same handler that later gets
        // the provider, direction and pause changes.
        WorkspaceUiEvent.OpenCloudSync -> cloudSync.onOpenCloudSync()
        // Close counterpart of OpenCloudSync, with no data.
        WorkspaceUiEvent.CloseCloudSync -> cloudSync.onCloseCloudSync()
        is WorkspaceUiEvent.OpenMemorize -> overlays.onOpenMemorize(event.openSelectedPreview)
        is WorkspaceUiEvent.CloudSyncProviderPreferenceChanged -> cloudSync.onCloudSyncProviderPreferenceChanged(event.providerId)
        is WorkspaceUiEvent.CloudSyncDirectionChanged -> cloudSync.onCloudSyncDirectionChanged(event.direction)
        is WorkspaceUiEvent.CloudSyncPausedChanged -> cloudSync.onCloudSyncPausedChanged(event.enabled)
        // This event opens the appearance style dialog. The separate editor events below open the
        // editor itself.
        WorkspaceUiEvent.OpenAppearanceStyle -> appearance.onOpenAppearanceStyleDialog()
        is WorkspaceUiEvent.OpenAppearanceStyleEditor -> appearance.onOpenAppearanceStyleEditor(event.styleName)
        // Unlike OpenAppearanceStyleEditor above, this carries no style name. Which style counts
        // as current is decided by the appearance handler.
        WorkspaceUiEvent.OpenCurrentAppearanceStyleEditor -> appearance.onOpenCurrentAppearanceStyleEditor()
        is WorkspaceUiEvent.AppearanceStyleEditViewChanged -> appearance.onAppearanceStyleEditViewChanged(event.nightTheme, event.view)
        // Close counterpart of OpenAppearanceStyle, with no data.
        WorkspaceUiEvent.CloseAppearanceStyle -> appearance.onCloseAppearanceStyleDialog()
        is WorkspaceUiEvent.OpenBibleWindowStyleSelection -> appearance.onOpenBibleWindowStyleSelectionDialog(event.windowId)
        // Opening the per-window style selection passes a window id, but closing it does not. The
        // appearance handler has to remember which window the dialog was opened for.
        WorkspaceUiEvent.CloseBibleWindowStyleSelection -> appearance.onCloseBibleWindowStyleSelectionDialog()
        // Auto-select dialog open. It is paired with the close on the next line, and both go to
        // appearance.
        WorkspaceUiEvent.OpenAppearanceStyleAutoSelect -> appearance.onOpenAppearanceStyleAutoSelectDialog()
        // Close counterpart of the auto-select dialog open, with no data.
        WorkspaceUiEvent.CloseAppearanceStyleAutoSelect -> appearance.onCloseAppearanceStyleAutoSelectDialog()
        is WorkspaceUiEvent.DeviceAppStateChanged -> appearance.onDeviceAppStateChanged(event.state)
        is WorkspaceUiEvent.AppearanceProfileChanged -> profiles.onAppearanceProfileChanged(event.appearance)
        // Carries no style or window id. Engaging auto-selection is a single call whose scope is
        // left to the appearance handler.
        WorkspaceUiEvent.EngageAppearanceStyleAutoSelection -> appearance.onEngageAppearanceStyleAutoSelection()
        is WorkspaceUiEvent.ApplyCommonAppearanceStyle -> appearance.onCommonAppearanceStyleSelected(event.styleName)
        is WorkspaceUiEvent.ApplyWindowAppearanceStyle -> appearance.onWindowAppearanceStyleSelected(event.windowId, event.styleName)
        is WorkspaceUiEvent.ToggleWindowAppearanceStyleAutoSelection -> appearance.onWindowAppearanceStyleAutoSelectionToggled(event.windowId)
        is WorkspaceUiEvent.WindowInheritsCommonStyleColorsChanged -> appearance.onWindowInheritsCommonStyleColorsChanged(event.windowId, event.inheritsCommonColors)
        // Toggling night mode passes nothing, while FollowSystemDarkModeChanged below passes both
        // the follow flag and the current system night state. The handler must know the current
        // mode to flip it.
        WorkspaceUiEvent.ToggleNightMode -> deviceDisplay.onToggleNightMode()
        is WorkspaceUiEvent.FollowSystemDarkModeChanged -> deviceDisplay.onFollowSystemDarkModeChanged(event.follow, event.systemIsNight)
        is WorkspaceUiEvent.ScreenOrientationLockSelected -> deviceDisplay.onScreenOrientationLockSelected(event.lock)
        is WorkspaceUiEvent.TipOnLongTouchChanged -> deviceDisplay.onTipOnLongTouchChanged(event.enabled)
        is WorkspaceUiEvent.SelectAppearanceStyle -> appearance.onAppearanceStyleSelected(event.styleName)
        is WorkspaceUiEvent.ResetAppearanceStyleFromLegacy -> appearance.onAppearanceStyleResetFromLegacy(event.styleName, event.style)
        is WorkspaceUiEvent.AppearanceStyleDeleted -> appearance.onAppearanceStyleDeleted(event.styleName)
        is WorkspaceUiEvent.SaveAppearanceStyle -> appearance.onAppearanceStyleSaved(event.styleName, event.style)
        is WorkspaceUiEvent.RenameAndSaveAppearanceStyle -> appearance.onRenameAndSaveAppearanceStyle(event.oldName, event.newName, event.style)
        is WorkspaceUiEvent.SendDiagnosticLog -> troubleshooting.onSendDiagnosticLog(
            recipientEmail = event.recipientEmail,
            subject = troubleshootEmailSubject,
            clearLogsAfterSending = event.clearLogsAfterSending,
            problemDescription = event.problemDescription,
        )
        is WorkspaceUiEvent.WideWindowTextContentMaxWidthChanged -> deviceDisplay.onWideWindowTextContentMaxWidthChanged(event.maxWidthDp)
        is WorkspaceUiEvent.FindInBibleBookPanelPositionChanged -> deviceDisplay.onFindInBibleBookPanelPositionChanged(event.position)
        is WorkspaceUiEvent.OpenWorkspaceContentScale -> deviceDisplay.onOpenWorkspaceContentScaleDialog(event.windowId, event.focus)
        // Closing the content scale dialog passes no values. The four percentages reach
        // deviceDisplay only through the committed event on the next line.
        WorkspaceUiEvent.CloseWorkspaceContentScale -> deviceDisplay.onCloseWorkspaceContentScaleDialog()
        is WorkspaceUiEvent.WorkspaceContentScaleDialogCommitted -> deviceDisplay.onWorkspaceContentScaleDialogCommitted(event.windowId, event.biblePercentage, event.studyPercentage, event.notesPercentage, event.interfacePercentage)
        is WorkspaceUiEvent.CopyBibleWindowScaleToOthers -> bibleWindowMenu.copyBibleWindowScaleToOtherWindows(event.windowId, event.percentage)
        is WorkspaceUiEvent.CopyBibleWindowFeaturesToOthers -> bibleWindowMenu.copyBibleWindowFeaturesToOtherWindows(event.windowId, event.includingModules)
        is WorkspaceUiEvent.CreateModuleBibleShownFeatures -> bibleWindowMenu.createModuleShownFeatures(event.windowId, event.moduleAbbreviation)
        is WorkspaceUiEvent.ModuleBibleShownFeaturesEngaged -> bibleWindowMenu.setModuleShownFeaturesEngaged(event.moduleAbbreviation, event.engaged)
        is WorkspaceUiEvent.DeleteModuleBibleShownFeatures -> bibleWindowMenu.deleteModuleShownFeatures(event.moduleAbbreviation)
        is WorkspaceUiEvent.GoToRandomVerse -> bibleWindows.onGoToRandomVerse(event.windowId)
        is WorkspaceUiEvent.OpenRandomVerseOptions -> bibleWindows.onOpenRandomVerseOptions(event.windowId)
        is WorkspaceUiEvent.WorkspaceBibleContentScaleChanged -> deviceDisplay.onWorkspaceBibleContentScaleChanged(event.windowId, event.percentage)
        is WorkspaceUiEvent.WorkspaceStudyContentScaleChanged -> deviceDisplay.onWorkspaceStudyContentScaleChanged(event.percentage)
        is WorkspaceUiEvent.WorkspaceNotesContentScaleChanged -> deviceDisplay.onWorkspaceNotesContentScaleChanged(event.percentage)
        is WorkspaceUiEvent.WorkspaceInterfaceScaleChanged -> deviceDisplay.onWorkspaceInterfaceScaleChanged(event.percentage)
        is WorkspaceUiEvent.WorkspaceContentScaleChanged -> deviceDisplay.onWorkspaceBibleContentScaleChanged(event.windowId, event.percentage)
        is WorkspaceUiEvent.WorkspaceContentScalePreviewChanged -> Unit
        is WorkspaceUiEvent.BibleWindowOverflowMenuExpanded -> bibleWindowMenu.onBibleWindowOverflowMenuExpanded(event.windowId, event.expanded)
        is WorkspaceUiEvent.BibleWindowButtonOverflowExpanded -> bibleWindowMenu.onBibleWindowButtonOverflowExpanded(event.windowId, event.expanded)
        is WorkspaceUiEvent.BibleWindowTripleDotClicked -> bibleWindowMenu.onBibleWindowTripleDotClicked(event.windowId)
        is WorkspaceUiEvent.BibleWindowControlButtonsVerticalFling -> bibleWindowMenu.onBibleWindowControlButtonsVerticalFling(event.windowId)
        is WorkspaceUiEvent.BibleWindowMenuEditScopeChanged -> bibleWindowMenu.onBibleWindowMenuEditScopeChanged(event.windowId, event.forThisWindowOnly)
        is WorkspaceUiEvent.BibleWindowShownFeatureToggled -> bibleWindowMenu.onBibleWindowShownFeatureToggled(event.windowId, event.featureId)
        is WorkspaceUiEvent.WorkspaceBibleContentScaleCommitted -> deviceDisplay.onWorkspaceBibleContentScaleCommitted(event.windowId, event.percentage)
        is WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted -> deviceDisplay.onWorkspaceStudyContentScaleCommitted(event.percentage)
        is WorkspaceUiEvent.WorkspaceNotesContentScaleCommitted -> deviceDisplay.onWorkspaceNotesContentScaleCommitted(event.percentage)
        is WorkspaceUiEvent.WorkspaceInterfaceScaleCommitted -> deviceDisplay.onWorkspaceInterfaceScaleCommitted(event.percentage)
        is WorkspaceUiEvent.WorkspaceContentScaleCommitted -> deviceDisplay.onWorkspaceBibleContentScaleCommitted(event.windowId, event.percentage)
        is WorkspaceUiEvent.RemarkReferenceActivated -> bibleReferenceLinks.onRemarkReferenceActivated(event.sourceWindowId, event.reference)
        is WorkspaceUiEvent.FootnoteBibleHyperlinkActivated -> bibleReferenceLinks.onBibleReferenceHyperlinkActivated(event.sourceWindowId, event.reference)
        // Commentary windows, like Bible windows, are added with an event that carries no data.
        WorkspaceUiEvent.AddCommentaryWindow -> commentaryWindows.onAddCommentaryWindow()
        is WorkspaceUiEvent.CommentaryModuleSelected -> commentaryWindows.onCommentaryModuleSelected(event.windowId, event.moduleAbbreviation)
        is WorkspaceUiEvent.CommentaryShowModeSelected -> commentaryWindows.onCommentaryShowModeSelected(event.windowId, event.mode)
        is WorkspaceUiEvent.CommentaryWindowSynchronizationChanged -> commentaryWindows.onCommentaryWindowSynchronizationChanged(event.windowId, event.synchronize)
        is WorkspaceUiEvent.CommentaryOpenArticle -> commentaryWindows.onCommentaryOpenArticle(
            moduleAbbreviation = event.moduleAbbreviation,
            reference = event.reference,
            windowId = event.windowId,
            hyperlink = event.hyperlink,
            tappedFootnoteMarker = event.tappedFootnoteMarker,
        )
        // Dictionary and lexicon windows are added by separate events but share the
        // dictionaryWindows handler.
        WorkspaceUiEvent.AddDictionaryWindow -> dictionaryWindows.onAddDictionaryWindow()
        // Lexicon counterpart of AddDictionaryWindow, sent to the same handler.
        WorkspaceUiEvent.AddLexiconWindow -> dictionaryWindows.onAddLexiconWindow()
        // OpenNotes and AddNoteWindow are separate events with separate handler calls, both on
        // noteWindows.
        WorkspaceUiEvent.OpenNotes -> noteWindows.onOpenNotes()
        // Adds a note window. Neither this nor OpenNotes carries any data.
        WorkspaceUiEvent.AddNoteWindow -> noteWindows.onAddNoteWindow()
        is WorkspaceUiEvent.NotesFolderChanged -> noteWindows.onNotesFolderChanged(event.windowId, event.folderRelativePath)
        is WorkspaceUiEvent.NotesNoteOpened -> noteWindows.onNotesNoteOpened(event.windowId, event.noteRelativePath, event.folderRelativePath)
        is WorkspaceUiEvent.NotesNoteClosed -> noteWindows.onNotesNoteClosed(event.windowId, event.folderRelativePath)
        is WorkspaceUiEvent.NotesCountdownChanged -> noteWindows.onNotesCountdownChanged(event.windowId, event.countdownInfo, event.countdownEndTimeMs)
        is WorkspaceUiEvent.AppendSelectionToNote -> noteWindows.onAppendSelectionToNote(event.plainText, event.htmlText, event.targetWindowId, event.insertAtCaret, event.addAfterEmptyLine)
        // Clears a pending append that was set up by AppendSelectionToNote above. It passes no
        // target window, so only the noteWindows handler knows what is pending.
        WorkspaceUiEvent.ClearPendingAppendSelectionToNote -> noteWindows.onClearPendingAppendSelectionToNote()
        is WorkspaceUiEvent.DictionaryModuleSelected -> dictionaryWindows.onDictionaryModuleSelected(event.windowId, event.moduleAbbreviation)
        is WorkspaceUiEvent.LexiconModuleSelected -> dictionaryWindows.onLexiconModuleSelected(event.windowId, event.moduleAbbreviation)
        is WorkspaceUiEvent.DictionaryNavigateBack -> dictionaryNavigationHistory.onDictionaryNavigateBack(event.windowId)
        is WorkspaceUiEvent.DictionaryNavigateForward -> dictionaryNavigationHistory.onDictionaryNavigateForward(event.windowId)
        is WorkspaceUiEvent.ToggleDictionaryStrongLexiconMode -> dictionaryPreferences.onToggleDictionaryStrongLexiconMode(event.windowId)
        is WorkspaceUiEvent.DictionaryWindowFaceModuleSelected -> dictionaryWindows.onDictionaryWindowFaceModuleSelected(event.windowId, event.moduleAbbreviation, event.windowKind)
        is WorkspaceUiEvent.DictionaryOpenTopic -> dictionaryLookup.onDictionaryOpenTopic(event.windowId, event.topic, event.pushHistory)
        is WorkspaceUiEvent.OpenDictionaryTopic -> dictionaryLookup.onOpenDictionaryTopic(
            topic = event.topic,
            sourceLanguage = event.sourceLanguage,
            sourceHyperlinkLanguages = event.sourceHyperlinkLanguages,
            preferredWindowId = event.preferredWindowId,
            anchorWordKey = event.anchorWordKey,
            anchorScrollWordLocation = event.anchorScrollWordLocation,
            wordTopic = event.wordTopic,
            strongTopic = event.strongTopic,
            stackBalloonAt = event.stackBalloonAt,
            balloonModuleAbbreviation = event.balloonModuleAbbreviation,
            balloonModuleWindowKind = event.balloonModuleWindowKind,
            linkAnchor = event.linkAnchor,
        )
        is WorkspaceUiEvent.ShowMorphologyBalloon -> dictionaryBalloon.showDictionaryArticleBalloon(
            moduleAbbreviation = event.lexiconAbbreviation,
            topic = event.topic,
            moduleWindowKind = DictionaryWindowKind.LEXICON,
            preferredWindowId = event.preferredWindowId,
            anchorWordKey = event.anchorWordKey,
            anchorScrollWordLocation = event.anchorScrollWordLocation,
            strongTopic = event.topic,
            morphologyOnly = true,
        )
        is WorkspaceUiEvent.DictionaryOpenSearchResult -> dictionaryLookup.onDictionaryOpenSearchResult(
            moduleAbbreviation = event.moduleAbbreviation,
            topic = event.topic,
            preferredWindowId = event.preferredWindowId,
            anchorWordKey = event.anchorWordKey,
            anchorScrollWordLocation = event.anchorScrollWordLocation,
            htmlWordAnchor = event.htmlWordAnchor,
            wordTopic = event.wordTopic,
            strongTopic = event.strongTopic,
            pushAncillaryHtmlBalloonStack = event.pushAncillaryHtmlBalloonStack,
        )
        is WorkspaceUiEvent.BibleWordDictionaryTopicsFanOut -> dictionaryLookup.onBibleWordDictionaryTopicsFanOut(
            wordTopic = event.wordTopic,
            strongTopic = event.strongTopic,
            wordTargetModuleAbbreviation = event.wordTargetModuleAbbreviation,
            strongTargetModuleAbbreviation = event.strongTargetModuleAbbreviation,
            wordTopicsByModule = event.wordTopicsByModule,
            strongTopicsByModule = event.strongTopicsByModule,
            wordNeedsCatalogResolve = event.wordNeedsCatalogResolve,
            strongNeedsCatalogResolve = event.strongNeedsCatalogResolve,
            wordCatalogSearchMiss = event.wordCatalogSearchMiss,
            strongCatalogSearchMiss = event.strongCatalogSearchMiss,
            applyWordFace = event.applyWordFace,
            applyStrongFace = event.applyStrongFace,
            ensureTargetFace = event.ensureTargetFace,
            sameModeAsPrimary = event.sameModeAsPrimary,
            activationId = event.activationId,
        )

        is WorkspaceUiEvent.DictionaryWordTopicPatched -> dictionaryLookup.onDictionaryWordTopicPatched(
            wordTopic = event.wordTopic,
            wordTargetModuleAbbreviation = event.wordTargetModuleAbbreviation,
            wordCatalogSearchMiss = event.wordCatalogSearchMiss,
            revealDictionaryFace = event.revealDictionaryFace,
        )

        // Pop and clear are two different calls on dictionaryBalloon.
        WorkspaceUiEvent.PopDictionaryArticleBalloon -> dictionaryBalloon.popDictionaryArticleBalloon()
        // Unlike the pop above, this is a separate clear call. Neither event carries data, so the
        // balloon stack they act on is kept by dictionaryBalloon.
        WorkspaceUiEvent.ClearDictionaryArticleBalloon -> dictionaryBalloon.clearDictionaryArticleBalloon()
        // A clear event that is routed to a consume call on dictionaryLookup. No candidate data
        // comes back to the dispatcher, since the branch ignores any result.
        WorkspaceUiEvent.ClearPendingModuleHtmlDictionaryTopicCandidates -> dictionaryLookup.consumePendingModuleHtmlDictionaryTopicCandidates()
        // The branch body sits on the next line. The miss message is cleared separately from the
        // candidates above, so either can be cleared without the other.
        WorkspaceUiEvent.ClearPendingModuleHtmlDictionaryTopicMissMessage ->
            dictionaryLookup.clearPendingModuleHtmlDictionaryTopicMissMessage()
        // The unreadable-profile notice is cleared through profiles, the same handler that
        // switches and reloads profiles further down.
        WorkspaceUiEvent.ClearUnreadableProfileNotice -> profiles.clearUnreadableProfileNotice()
        is WorkspaceUiEvent.ModuleHtmlWordActivated -> dictionaryLookup.onModuleHtmlWordActivated(
            activation = ModuleHtmlWordActivation(
                word = event.word,
                left = event.left,
                top = event.top,
                width = event.width,
                height = event.height,
            ),
            sourceModuleAbbreviation = event.sourceModuleAbbreviation,
            preferredWindowId = event.preferredWindowId,
        )
        // A pending lazy dictionary face resolve is cleared through dictionaryPreferences rather
        // than dictionaryLookup or dictionaryBalloon.
        WorkspaceUiEvent.ClearPendingLazyDictionaryFaceResolve -> dictionaryPreferences.clearPendingLazyDictionaryFaceResolve()
        // Carries no data. Waiting for word forms and then switching the balloon face is left
        // entirely to dictionaryPreferences.
        WorkspaceUiEvent.AwaitWordFormsThenSwitchDictionaryBalloonFace -> dictionaryPreferences.onAwaitWordFormsThenSwitchDictionaryBalloonFace()
        is WorkspaceUiEvent.RestoreDictionaryArticleBalloon -> dictionaryBalloon.restoreDictionaryArticleBalloon(event.request)
        is WorkspaceUiEvent.SwitchDictionaryArticleBalloonToWindow -> dictionaryBalloon.switchDictionaryArticleBalloonToWindow(event.request)
        is WorkspaceUiEvent.DictionaryBalloonModuleSelected -> dictionaryBalloon.onDictionaryBalloonModuleSelected(event.windowKind, event.moduleAbbreviation)
        is WorkspaceUiEvent.SetPreferredDictionary -> {
            // Copying windowId into a local val lets the null check below smart-cast it to a
            // non-null value for the call.
            val windowId = event.windowId
            // A window id takes priority. When it is present, windowKind and moduleAbbreviation
            // from the event are not passed on at all.
            if (windowId != null) {
                // Per-window path: only the window id is passed. Whatever module that window shows
                // is looked up by dictionaryPreferences.
                dictionaryPreferences.onSetPreferredDictionaryForWindow(windowId)
            } else {
                // With no window id, the preference is set from the event's window kind and module
                // abbreviation. For example, windowId = null with a lexicon kind and a module
                // abbreviation takes this path.
                dictionaryPreferences.onSetPreferredDictionary(event.windowKind, event.moduleAbbreviation)
            }
        }

        is WorkspaceUiEvent.AutoMarkPreferredDictionary -> dictionaryPreferences.onAutoMarkPreferredDictionary(
            windowKind = null,
            moduleAbbreviation = event.moduleAbbreviation,
            flipHyperlink = event.flipHyperlink,
        )

        // Clearing the Strong's number entry history takes no arguments, while remembering an
        // entry on the next line passes the Strong's number.
        WorkspaceUiEvent.ClearStrongNumberEntryHistory -> dictionaryNavigationHistory.clearStrongNumberEntryHistory()
        is WorkspaceUiEvent.RememberStrongNumberEntry -> dictionaryNavigationHistory.rememberStrongNumberEntryTopic(event.strongNumber)
        is WorkspaceUiEvent.PushOverlay -> overlays.pushOverlay(event.overlay)
        is WorkspaceUiEvent.DismissOverlay -> overlays.dismissOverlay(event.id)
        // Three ways to dismiss an overlay are routed here: by id above, the topmost one here, and
        // by type below. All three go to the overlays handler that also pushes them.
        WorkspaceUiEvent.DismissTopOverlay -> overlays.dismissTopOverlay()
        is WorkspaceUiEvent.DismissOverlayOfType -> overlays.dismissOverlayOfType(event.type)
        is WorkspaceUiEvent.NavigateToReadingPlaceAfterDashboard -> bibleWindows.onNavigateToReadingPlaceAfterDashboard(event.windowId, event.reference)
        is WorkspaceUiEvent.SwitchActiveProfile -> profiles.onSwitchActiveProfile(event.path)
        // Reloads the active profile with no path, unlike SwitchActiveProfile above, which passes
        // one.
        WorkspaceUiEvent.ReloadActiveProfile -> profiles.onReloadActiveProfile()
        // Push and adopt are opposite calls on the active profile's device settings. Both carry no
        // data, so profiles must know which profile is active.
        WorkspaceUiEvent.PushActiveProfileDeviceSettings -> profiles.onPushActiveProfileDeviceSettings()
        // Adoption counterpart of the push above, also sent to profiles.
        WorkspaceUiEvent.AdoptActiveProfileDeviceSettings -> profiles.onAdoptActiveProfileDeviceSettings()
        // Flushing pending settings goes through cloudSync, not profiles, even though the profile
        // events around it go to profiles.
        WorkspaceUiEvent.FlushPendingSettings -> cloudSync.flushPendingSettingsForSync()
        // Apply and discard of a cloud update to the active profile are two separate cloudSync
        // calls. Neither passes the update, so cloudSync must hold it between events.
        WorkspaceUiEvent.ApplyActiveProfileCloudUpdate -> cloudSync.onApplyActiveProfileCloudUpdate()
        // Discard counterpart of the apply above. It takes no data and goes to the same cloudSync
        // handler.
        WorkspaceUiEvent.DiscardActiveProfileCloudUpdate -> cloudSync.onDiscardActiveProfileCloudUpdate()
        is WorkspaceUiEvent.ShowCommentaryArticleBalloon -> commentaryBalloon.showCommentaryArticleBalloon(event.request)
        is WorkspaceUiEvent.ShowCommentaryArticleBalloonOverDictionary -> commentaryBalloon.showCommentaryArticleBalloonOverDictionary(event.request)
        is WorkspaceUiEvent.RestoreCommentaryArticleBalloon -> commentaryBalloon.restoreCommentaryArticleBalloon(event.request)
        // Clear and dismiss are separate calls on commentaryBalloon, and neither carries data.
        WorkspaceUiEvent.ClearCommentaryArticleBalloon -> commentaryBalloon.clearCommentaryArticleBalloon()
        // Unlike the clear above, this event calls the dismiss method.
        WorkspaceUiEvent.DismissCommentaryArticleBalloon -> commentaryBalloon.dismissCommentaryArticleBalloon()
        // This dictionary-balloon event is sent to commentaryBalloon, not dictionaryBalloon. A
        // change to how the dictionary balloon is raised belongs in that handler.
        WorkspaceUiEvent.BringDictionaryBalloonToFront -> commentaryBalloon.bringDictionaryBalloonToFront()
    }
}

/** The host's event callback: every event goes through [dispatchWorkspaceUiEvent] with the given subject. */
internal fun WorkspaceViewModel.workspaceEventDispatcher(
    troubleshootEmailSubject: String,
): (WorkspaceUiEvent) -> Unit = { event -> dispatchWorkspaceUiEvent(event, troubleshootEmailSubject) }
