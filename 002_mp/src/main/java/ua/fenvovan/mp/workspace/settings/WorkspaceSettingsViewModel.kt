/*
 * Holds the workspace settings screen state and changes it in response to UI events, producing new
 * immutable snapshots and outbound commands. The state is null while the screen is closed. Open
 * builds the state from the supplied prefs, shortcuts and screen-off settings, keeps page, search,
 * pending-language and TTS data from any earlier snapshot, and starts a background load of
 * versification ids when none are cached. Most edits go through updateProfileContent,
 * updateActionShortcuts or updateAutomaticScreenOff, which copy the state and send a persist
 * command over a buffered channel. Navigation passes through requestLocalizationLeave, so leaving
 * the localization page with an unconfirmed language stops at a confirm or dismiss prompt, and
 * that prompt later completes the deferred navigation.
 */
package ua.fenvovan.mp.workspace.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.AppUiLanguages
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.feature.tts.TtsEngineVoicePickerController
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * The id loader is a suspend lambda that open runs on the io dispatcher; its default delegates to
 * emptyVersificationIds(). The synthesizer defaults to UnavailableSpeechSynthesizer and the voice
 * preferences may be null; both are handed straight to the picker controller and not used anywhere
 * else here.
 */
class WorkspaceSettingsViewModel(
    internal val listAvailableVersificationIds: suspend () -> List<String> = {
        emptyVersificationIds()
    },
    private val dispatcherProvider: DispatcherProvider,
    speechSynthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
    ttsDeviceVoicePreferences: TtsDeviceVoicePreferences? = null,
) {
    // The SupervisorJob keeps a failure in one launched job, such as a TTS engine load, from
    // cancelling the others. Because the scope runs on the main dispatcher, every stateFlow write
    // that happens after a suspension resumes there.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    // Created once for the whole view model, so its supportsEngineSelection and
    // supportsVoiceSelection flags are read again on every open, while its selection state lasts
    // across close and reopen.
    private val ttsEngineVoicePickerController =
        TtsEngineVoicePickerController(
            speechSynthesizer = speechSynthesizer,
            preferences = ttsDeviceVoicePreferences,
        )
    // Points to the versification-id load that is running, if any, so that a later open or a close
    // can cancel it before a stale result overwrites the state.
    private var loadIdsJob: Job? = null

    // Null means the settings screen is closed. Every handler reads this first and returns without
    // doing anything when it is null, so events that arrive before Open or after Close are
    // ignored.
    private val stateFlow = MutableStateFlow<WorkspaceSettingsState?>(null)
    val state: StateFlow<WorkspaceSettingsState?> = stateFlow.asStateFlow()

    // With BUFFERED capacity, emitCommand's trySend never suspends the caller. If the buffer is
    // full, the send fails and that command is not delivered.
    private val commandsChannel = Channel<WorkspaceSettingsUiCommand>(Channel.BUFFERED)
    // receiveAsFlow lets several collectors share one channel, so each command goes to only one of
    // them. This suits one-off actions such as dismiss, restart or persist.
    val commands: Flow<WorkspaceSettingsUiCommand> = commandsChannel.receiveAsFlow()

    // Dispatches each UI event to a state reducer or a command. Every branch runs synchronously on
    // the caller's thread except the TTS engine list and engine selection branches, which launch
    // coroutines and merge their results in later.
    fun onEvent(event: WorkspaceSettingsUiEvent) {
        when (event) {
            is WorkspaceSettingsUiEvent.Open ->
                open(
                    event.profilePrefs,
                    event.actionShortcuts,
                    event.activeBibleWindowId,
                    event.automaticScreenOff,
                    event.availableUiLanguages,
                    event.effectiveSystemUiLanguageCode,
                )
            is WorkspaceSettingsUiEvent.Close -> close()
            is WorkspaceSettingsUiEvent.GroupOpened -> openGroup(event.groupId)
            is WorkspaceSettingsUiEvent.IndexRequested ->
                requestLocalizationLeave(LocalizationPageLeave.Index) { current ->
                    current.copy(
                        page = SettingsPage.Index,
                    )
                }
            is WorkspaceSettingsUiEvent.SearchQueryChanged ->
                requestLocalizationLeave(LocalizationPageLeave.Search(event.query)) { current ->
                    current.copy(
                        page = SettingsPage.Index,
                        searchQuery = event.query,
                    )
                }
            // No reduce is passed here, so the default identity is used. onUnchanged is replaced
            // so that nothing is written and only a Dismiss command is sent. When the user is
            // leaving the localization page with an unconfirmed language, the prompt appears
            // instead and the dismissal waits in pendingLocalizationLeave.
            WorkspaceSettingsUiEvent.DismissRequested ->
                requestLocalizationLeave(
                    leave = LocalizationPageLeave.Dismiss,
                    onUnchanged = { emitCommand(WorkspaceSettingsUiCommand.Dismiss) },
                )
            is WorkspaceSettingsUiEvent.PointerActivated -> activatePointer(event.pointerId)
            // Sends the overlay command directly, without the localization-leave check and without
            // reading the state, so it is emitted even while the state is null.
            WorkspaceSettingsUiEvent.OpenVersesSharingSettings ->
                emitCommand(WorkspaceSettingsUiCommand.OpenOverlay(WorkspaceOverlay.VersesSharingSettings))
            is WorkspaceSettingsUiEvent.ConfirmAppExitChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        workspace =
                            prefs.workspace.copy(confirmAppExit = event.enabled),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowMenuTabChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        workspace =
                            prefs.workspace.copy(showMenuTab = event.enabled),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowWindowResizeGripsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        workspace =
                            prefs.workspace.copy(showWindowResizeGrips = event.enabled),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowMaximizedBibleNormalizationButtonChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        workspace =
                            prefs.workspace.copy(showMaximizedBibleNormalizationButton = event.enabled),
                    )
                }
            is WorkspaceSettingsUiEvent.CancelIndividualWordsSelectionModeAfterUsageChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                selectionMode =
                                    prefs.bible.selectionMode.copy(
                                        cancelIndividualWordsSelectionModeAfterUsage = event.enabled,
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.RemarkEditingStartModeChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                remarkEditing =
                                    prefs.bible.remarkEditing.copy(
                                        startMode = event.mode,
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.CapitalizeSentencesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                remarkEditing =
                                    prefs.bible.remarkEditing.copy(capitalizeSentences = event.enabled),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.RecognizeModuleAbbreviationsInReferencesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                remarkEditing =
                                    prefs.bible.remarkEditing.copy(recognizeModuleAbbreviationsInReferences = event.enabled),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.AutoHyperlinkBibleReferencesAsYouTypeChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                remarkEditing =
                                    prefs.bible.remarkEditing.copy(autoHyperlinkBibleReferencesAsYouType = event.enabled),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.VersificationModeChanged ->
                updateProfileContent { prefs ->
                    when (event.mode) {
                        // Both module-based modes change only the mode and leave any stored
                        // versificationId as it is, so switching back to SAME_FOR_ALL later picks
                        // that id up again.
                        VersificationMode.MODULE_KEEP_COMBINED,
                        VersificationMode.MODULE_SPLIT_COMBINED,
                        -> prefs.copy(
                            workspace = prefs.workspace.copy(versificationMode = event.mode),
                        )
                        // SAME_FOR_ALL needs a concrete id. It uses the stored one first, then the
                        // first loaded id, then a fixed literal. For example, with no stored id
                        // and loaded ids [A, B], ref is A. If canonicalization returns null, the
                        // raw ref is kept rather than storing null.
                        VersificationMode.SAME_FOR_ALL -> {
                            // Reading stateFlow.value inside the transform sees the same snapshot
                            // that updateProfileContent just read, because the transform runs
                            // synchronously before anything is written.
                            val ref =
                                prefs.workspace.versificationId
                                    ?: stateFlow.value
                                        ?.availableVersificationIds
                                        ?.firstOrNull()
                                    ?: "KJV+"
                            prefs.copy(
                                workspace =
                                    prefs.workspace.copy(
                                        versificationMode = event.mode,
                                        versificationId = canonicalizeVersificationId(ref) ?: ref,
                                    ),
                            )
                        }
                    }
                }
            is WorkspaceSettingsUiEvent.VersificationIdChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        workspace =
                            prefs.workspace.copy(
                                versificationMode = VersificationMode.SAME_FOR_ALL,
                                versificationId =
                                    canonicalizeVersificationId(event.versificationId),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowModuleVersificationWhereDiffersChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        workspace =
                            prefs.workspace.copy(showModuleVersificationWhereDiffers = event.enabled),
                    )
                }
            is WorkspaceSettingsUiEvent.ModuleDefinedBooksOrderChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(bookSets = prefs.bookSets.copy(moduleDefinedBooksOrder = event.enabled))
                }
            is WorkspaceSettingsUiEvent.BooksOrderFallbackChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(bookSets = prefs.bookSets.copy(booksOrderFallback = event.fallback))
                }
            is WorkspaceSettingsUiEvent.TakingIntoAccountModuleInNavigationHistoryChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    takingIntoAccountModuleInNavigationHistory = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ReadingPlacesConnectedToBibleModulesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(readingPlace = prefs.readingPlace.copy(connectedToBibleModules = event.enabled))
                }
            is WorkspaceSettingsUiEvent.ShowLastStrongUsageInNavigationHistoryChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    showLastStrongUsageInNavigationHistory = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowLastCrossReferencesInNavigationHistoryChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    showLastCrossReferencesInNavigationHistory = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.SuggestingVerseSelectionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    suggestingVerseSelection = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BiblePositionButtonActionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(position = prefs.bible.position.copy(buttonAction = event.action)),
                    )
                }
            is WorkspaceSettingsUiEvent.SupportSearchInModuleSelectionDropdownsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    supportSearchInModuleSelectionDropdowns = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.UsingNationalDigitsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    usingNationalDigits = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.LocalizationLanguageSelected ->
                selectLocalizationLanguage(event.languageCode)
            // Applies the language that is waiting for confirmation. It persists the prefs, asks
            // for an app restart and then completes whatever navigation triggered the prompt.
            WorkspaceSettingsUiEvent.ConfirmLocalizationLanguageChange ->
                confirmLocalizationLanguageChange()
            // Reverts the displayed language to the committed one and completes the deferred
            // navigation. Nothing is persisted.
            WorkspaceSettingsUiEvent.DismissLocalizationLanguageChange ->
                dismissLocalizationLanguageChange()
            is WorkspaceSettingsUiEvent.RecognizeGesturesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    recognizeGestures = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.LongTouchStartsSelectionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    longTouchStartsSelection = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.PinchChangesContentScaleChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    pinchChangesContentScale =
                                        event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.Swipe1LeftActionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    swipe1LeftAction = event.action,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.Swipe1RightActionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    swipe1RightAction = event.action,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.Swipe2LeftActionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    swipe2LeftAction = event.action,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.Swipe2RightActionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    swipe2RightAction = event.action,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.OpeningInBalloonFootnoteChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                balloon = prefs.bible.balloon.copy(
                                    openingInBalloonFootnote = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.OpeningInBalloonCommentaryChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                balloon = prefs.bible.balloon.copy(
                                    openingInBalloonCommentary = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.OpeningInBalloonDictionaryTopicChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                balloon = prefs.bible.balloon.copy(
                                    openingInBalloonDictionaryTopic = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.OpeningInBalloonStrongTopicChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                balloon = prefs.bible.balloon.copy(
                                    openingInBalloonStrongTopic = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BalloonLimitedToWindowChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                balloon = prefs.bible.balloon.copy(
                                    limitedToWindow = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowControlButtonsUnderBalloonChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                balloon = prefs.bible.balloon.copy(
                                    showControlButtonsUnderBalloon = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.CopyingTappedWordToClipboardChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        dictionary =
                            prefs.dictionary.copy(
                                copyingTappedWordToClipboard = event.enabled,
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.AutoMarkingSelectedDictionaryAsPreferredChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        dictionary =
                            prefs.dictionary.copy(
                                autoMarkingSelectedAsPreferred = event.enabled,
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowingCognateStrongNumbersChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                strongShowing = prefs.bible.strongShowing.copy(
                                    showCognates = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ShowingSynonymousStrongNumbersChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                strongShowing = prefs.bible.strongShowing.copy(
                                    showSynonyms = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.LookupTappedAncillaryWindowWordsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    lookupTappedAncillaryWindowWords = event.enabled,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BibleWindowTapActionChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    bibleWindowTapAction = event.action,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BibleWordActionsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    bibleWordActions = event.settings,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BibleWordActionHyperlinkChanged ->
                updateProfileContent { prefs ->
                    val s = prefs.bible.interaction.bibleWordActions
                    // Builds on the current word-action settings held in s, so only the hyperlink
                    // action changes and every other gesture action keeps its value. The four
                    // similar branches below follow the same pattern, each changing one field.
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction =
                                    prefs.bible.interaction.copy(
                                        bibleWordActions =
                                            s.copy(hyperlink = event.action),
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BibleWordActionHyperlinkExtraTapChanged ->
                updateProfileContent { prefs ->
                    val s = prefs.bible.interaction.bibleWordActions
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction =
                                    prefs.bible.interaction.copy(
                                        bibleWordActions =
                                            s.copy(hyperlinkExtraTap = event.action),
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BibleWordActionHorizontalRubChanged ->
                updateProfileContent { prefs ->
                    val s = prefs.bible.interaction.bibleWordActions
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction =
                                    prefs.bible.interaction.copy(
                                        bibleWordActions =
                                            s.copy(horizontalRub = event.action),
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.BibleWordActionCirclingChanged ->
                updateProfileContent { prefs ->
                    val s = prefs.bible.interaction.bibleWordActions
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction =
                                    prefs.bible.interaction.copy(
                                        bibleWordActions =
                                            s.copy(circling = event.action),
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.RepeatedWordTapHavingSpecialActionChanged ->
                updateProfileContent { prefs ->
                    val s = prefs.bible.interaction.bibleWordActions
                    // This branch changes the boolean flag on the same word-action settings object
                    // rather than one of its action fields.
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction =
                                    prefs.bible.interaction.copy(
                                        bibleWordActions =
                                            s.copy(repeatedWordTapHavingSpecialAction = event.enabled),
                                    ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.SmoothScrollDurationMsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    smoothScrollDurationMs = event.durationMs.coerceIn(0, 2000),
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ScreenQuartersTapActionsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    screenQuartersTapActions = event.actions,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged ->
                updateProfileContent { prefs ->
                    val quadrants = prefs.bible.interaction.screenQuartersTapActions
                    // The when covers every ScreenQuarter value, so adding a new quarter forces a
                    // matching branch here before the code compiles.
                    val nextQuadrants =
                        when (event.quarter) {
                            // Each branch replaces exactly one corner's action. For example,
                            // LEFT_TOP with action X yields the same map of four corners with only
                            // leftTop set to X.
                            ScreenQuarter.LEFT_TOP ->
                                quadrants.copy(leftTop = event.action)
                            ScreenQuarter.RIGHT_TOP ->
                                quadrants.copy(rightTop = event.action)
                            ScreenQuarter.LEFT_BOTTOM ->
                                quadrants.copy(leftBottom = event.action)
                            ScreenQuarter.RIGHT_BOTTOM ->
                                quadrants.copy(rightBottom = event.action)
                        }
                    // The rebuilt quarters object is written back through the nested bible and
                    // interaction copies, then persisted by updateProfileContent like any other
                    // profile change.
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = prefs.bible.interaction.copy(
                                    screenQuartersTapActions = nextQuadrants,
                                ),
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.FrequentActionShortcutAdded ->
                updateActionShortcuts { current ->
                    current.withShortcutAdded(
                        action = event.action,
                        chord = event.chord,
                    )
                }
            is WorkspaceSettingsUiEvent.FrequentActionShortcutRemoved ->
                updateActionShortcuts { current ->
                    current.withShortcutRemoved(
                        action = event.action,
                        chord = event.chord,
                    )
                }
            is WorkspaceSettingsUiEvent.FrequentActionShortcutsReset ->
                updateActionShortcuts { defaultFrequentActionShortcuts() }
            is WorkspaceSettingsUiEvent.AutomaticScreenOffUseSystemDefaultChanged ->
                updateAutomaticScreenOff { current ->
                    current.copy(useSystemDefault = event.useSystemDefault)
                }
            is WorkspaceSettingsUiEvent.AutomaticScreenOffMinutesChanged ->
                updateAutomaticScreenOff { current ->
                    current.copy(minutes = event.minutes).normalized()
                }
            is WorkspaceSettingsUiEvent.TtsRateChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(rate = event.rate).normalized())
                }
            is WorkspaceSettingsUiEvent.TtsBiblePitchChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(biblePitch = event.pitch).normalized())
                }
            is WorkspaceSettingsUiEvent.TtsAncillaryPitchChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(ancillaryPitch = event.pitch).normalized())
                }
            is WorkspaceSettingsUiEvent.TtsPauseBetweenUnitsSecondsChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        tts =
                            prefs.tts.copy(
                                pauseBetweenUnitsMs =
                                    event.seconds.coerceAtLeast(
                                        0,
                                    ).times(1_000),
                            ).normalized(),
                    )
                }
            is WorkspaceSettingsUiEvent.TtsPhrasesAcrossVersesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(phrasesAcrossVerses = event.enabled))
                }
            is WorkspaceSettingsUiEvent.TtsCommentaryLinksChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(commentaryLinks = event.enabled))
                }
            is WorkspaceSettingsUiEvent.TtsAutoOffNumChaptersChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(autoOffNumChapters = event.chapters).normalized())
                }
            is WorkspaceSettingsUiEvent.TtsAutoOffNumChaptersAlwaysChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(
                        tts =
                            prefs.tts.copy(
                                autoOffNumChaptersAlways =
                                    event.enabled,
                            ),
                    )
                }
            is WorkspaceSettingsUiEvent.TtsAutoOffInMinutesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(autoOffInMinutes = event.enabled))
                }
            is WorkspaceSettingsUiEvent.TtsAutoOffMinutesChanged ->
                updateProfileContent { prefs ->
                    prefs.copy(tts = prefs.tts.copy(autoOffMinutes = event.minutes).normalized())
                }
            // The load suspends on the picker controller and then merges its result into the
            // state. If the screen was closed in the meantime, current is null and the loaded data
            // is dropped. This job is not tracked, so close does not cancel it.
            WorkspaceSettingsUiEvent.TtsEngineVoiceListsRequested -> {
                scope.launch {
                    val loaded =
                        ttsEngineVoicePickerController.loadSubmenuData(
                            languageTagHint = ALL_TTS_LANGUAGES,
                        )
                    // The whole ttsEngineVoice value is replaced, so any selectedVoiceId set
                    // optimistically before this load finishes is overwritten by whatever the
                    // controller returns.
                    stateFlow.update { current ->
                        current?.copy(ttsEngineVoice = loaded)
                    }
                }
            }
            is WorkspaceSettingsUiEvent.TtsEngineSelected ->
                scope.launch {
                    // Engine selection is handled by the controller, which returns the new submenu
                    // data; this handler only stores it. As with the list load, the result is
                    // dropped if the state became null first.
                    val selected =
                        ttsEngineVoicePickerController.selectEngine(
                            engineId = event.engineId,
                            languageTagHint = ALL_TTS_LANGUAGES,
                        )
                    stateFlow.update { current ->
                        current?.copy(ttsEngineVoice = selected)
                    }
                }
            is WorkspaceSettingsUiEvent.TtsVoiceSelected -> {
                // Voice selection is synchronous on the controller. The state is then updated in
                // place by copying the new id into the existing submenu data, without reloading
                // lists.
                ttsEngineVoicePickerController.selectVoice(event.voiceId)
                stateFlow.update { current ->
                    current?.copy(
                        ttsEngineVoice = current.ttsEngineVoice.copy(selectedVoiceId = event.voiceId),
                    )
                }
            }
        }
    }

    // Rebuilds the state for a new or repeated Open. Values passed in by the caller win for prefs,
    // shortcuts, window and screen-off. Navigation, pending-prompt and TTS data come from the
    // previous snapshot when there is one, so reopening while the screen is still open does not
    // reset the page or search.
    private fun open(
        profilePrefs: ProfilePrefs,
        actionShortcuts: Map<FrequentAction, List<String>>,
        activeBibleWindowId: String?,
        automaticScreenOff: AutomaticScreenOff,
        availableUiLanguages: List<AppUiLanguageOption>,
        effectiveSystemUiLanguageCode: String,
    ) {
        // When this is non-null, Open has arrived again without a Close in between, and the fields
        // below merge from it.
        val current = stateFlow.value
        // Ids cached from an earlier load are reused. An empty list, including one from a failed
        // load, counts as nothing cached and starts a new load below.
        val cachedIds = current?.availableVersificationIds ?: emptyList()
        // An existing committed language takes priority over the one in the incoming prefs. This
        // keeps a reopen from treating an unconfirmed language as committed.
        val committedLanguage =
            current?.committedLocalizationLanguage
                ?: normalizedLocalizationLanguage(profilePrefs.localizationLanguage)
        // An uncommitted language selection survives reopening the settings.
        val displayedLanguage =
            if (
                current != null &&
                normalizedLocalizationLanguage(current.profilePrefs.localizationLanguage) !=
                current.committedLocalizationLanguage
            ) {
                // The previous snapshot differed from its committed language, so the selection the
                // user has not yet confirmed is shown again. For example, with committed uk and
                // displayed en, the reopened state still shows en.
                normalizedLocalizationLanguage(current.profilePrefs.localizationLanguage)
            } else {
                // With no earlier snapshot, or no unconfirmed change, the incoming prefs decide
                // the displayed language.
                normalizedLocalizationLanguage(profilePrefs.localizationLanguage)
            }
        // An empty shortcuts map is replaced by the defaults, and an empty language list keeps the
        // previous list. versificationIdsLoading is true exactly when no ids are cached, which
        // matches the load started below.
        stateFlow.value =
            WorkspaceSettingsState(
                profilePrefs = profilePrefs.copy(localizationLanguage = displayedLanguage),
                actionShortcuts = actionShortcuts.ifEmpty { FrequentActionDefaults.map },
                availableVersificationIds = cachedIds,
                versificationIdsLoading = cachedIds.isEmpty(),
                page = current?.page ?: SettingsPage.Index,
                searchQuery = current?.searchQuery ?: "",
                activeBibleWindowId = activeBibleWindowId,
                automaticScreenOff = automaticScreenOff,
                availableUiLanguages = availableUiLanguages.ifEmpty { current?.availableUiLanguages ?: emptyList() },
                effectiveSystemUiLanguageCode = effectiveSystemUiLanguageCode,
                committedLocalizationLanguage = committedLanguage,
                pendingLocalizationLanguage = current?.pendingLocalizationLanguage,
                pendingLocalizationLeave = current?.pendingLocalizationLeave,
                ttsEngineVoice = current?.ttsEngineVoice ?: TtsEngineVoiceSubmenuData(),
                ttsShowEngineSelection =
                    ttsEngineVoicePickerController.supportsEngineSelection,
                ttsShowVoiceSelection =
                    ttsEngineVoicePickerController.supportsVoiceSelection,
            )
        // Ids already cached mean no load is needed. Because close sets the state to null, the
        // first open after a close always reloads.
        if (cachedIds.isNotEmpty()) {
            return
        }

        // Cancelling the previous load before starting a new one leaves at most one load running.
        loadIdsJob?.cancel()
        loadIdsJob =
            scope.launch {
                // Sets the loading flag once more from inside the job; open has normally set it
                // already.
                stateFlow.update { it?.copy(versificationIdsLoading = true) }
                // runCatching turns any failure, including CancellationException, into an empty
                // list. That is why the ensureActive check below is needed to stop a cancelled
                // job.
                val loaded =
                    runCatching {
                        // The loader runs off the main thread; the update afterwards resumes on
                        // the scope's main dispatcher.
                        withContext(dispatcherProvider.io) {
                            listAvailableVersificationIds()
                        }
                    }.getOrDefault(emptyList())
                // A cancelled job stops here and leaves the state to the newer load.
                ensureActive()
                // Stores the loaded ids and clears the flag. After a failure the list is empty, so
                // the next open tries again.
                stateFlow.update {
                    it?.copy(
                        availableVersificationIds = loaded,
                        versificationIdsLoading = false,
                    )
                }
            }
    }

    // Looks up the tapped pointer among those available for the active Bible window and sends an
    // overlay command. An unknown id, a closed screen, or a window-bound destination with no
    // active window all end silently, with no command sent.
    private fun activatePointer(pointerId: String) {
        val current = stateFlow.value ?: return
        val pointer =
            (settingsPointers()).availableFor(current.activeBibleWindowId)
                .find { it.id == pointerId }
                ?: return
        // A plain Overlay destination is used as it is. A BibleWindowOverlay destination is built
        // from the active window id, so it needs that id to be non-null.
        val overlay =
            when (val destination = pointer.destination) {
                is SettingsPointerDestination.Overlay -> destination.overlay
                is SettingsPointerDestination.BibleWindowOverlay ->
                    current.activeBibleWindowId
                        ?.let(destination.build)
                        ?: return
            }
        // Opening an overlay only sends a command; the settings state and page are left unchanged.
        emitCommand(WorkspaceSettingsUiCommand.OpenOverlay(overlay))
    }

    // Cancels the id load and clears the state. Any pending language prompt, the committed
    // language and the cached ids are all discarded, so the next open rebuilds them from its
    // arguments.
    private fun close() {
        loadIdsJob?.cancel()
        loadIdsJob = null
        stateFlow.value = null
    }

    // Opening a group also clears the search query. The change is applied only if the
    // localization-leave check allows it; otherwise it waits as an OpenGroup leave.
    private fun openGroup(groupId: SettingsGroupId) {
        requestLocalizationLeave(LocalizationPageLeave.OpenGroup(groupId)) { current ->
            current.copy(
                page = SettingsPage.Group(groupId),
                searchQuery = "",
            )
        }
    }

    // Changes only the displayed language and sends no persist command. Committing waits for the
    // confirmation prompt that appears when the user leaves the page. Choosing the language
    // already displayed, after normalization, does nothing; for example, " en " and "en" compare
    // equal.
    private fun selectLocalizationLanguage(languageCode: String?) {
        val current = stateFlow.value ?: return
        val normalized = normalizedLocalizationLanguage(languageCode)
        if (normalized == normalizedLocalizationLanguage(current.profilePrefs.localizationLanguage)) return
        stateFlow.value =
            current.copy(
                profilePrefs = current.profilePrefs.copy(localizationLanguage = normalized),
            )
    }

    // Leaving the localization page with an uncommitted language asks for confirmation first.
    private fun requestLocalizationLeave(
        leave: LocalizationPageLeave,
        onUnchanged: (WorkspaceSettingsState) -> Unit = { stateFlow.value = it },
        reduce: (WorkspaceSettingsState) -> WorkspaceSettingsState = { it },
    ) {
        // Every navigation event is ignored while the screen is closed.
        val current = stateFlow.value ?: return
        // While a confirmation prompt is open, further navigation is ignored, so the pending leave
        // cannot be replaced before the user answers.
        if (current.pendingLocalizationLanguage != null) return
        // Only the displayed language is normalized. The committed value was stored already
        // normalized, by open or by confirm.
        val currentLanguage = normalizedLocalizationLanguage(current.profilePrefs.localizationLanguage)
        val committedLanguage = current.committedLocalizationLanguage
        // Dismiss counts as leaving from any page. The other kinds of leave count only when the
        // current page is the localization group. For example, searching from the Index page never
        // prompts.
        val isLeavingLocalizationPage =
            when (leave) {
                LocalizationPageLeave.Dismiss -> true
                LocalizationPageLeave.Index,
                is LocalizationPageLeave.OpenGroup,
                is LocalizationPageLeave.Search,
                ->
                    current.page is SettingsPage.Group &&
                        current.page.groupId == SettingsGroupId.LOCALIZATION
            }
        // The navigation is deferred instead of applied: the page stays where it is and both
        // pending fields are set, which shows the prompt and blocks further navigation until
        // confirm or dismiss.
        if (isLeavingLocalizationPage && currentLanguage != committedLanguage) {
            stateFlow.value =
                current.copy(
                    pendingLocalizationLanguage = PendingLocalizationLanguage(currentLanguage),
                    pendingLocalizationLeave = leave,
                )
        } else {
            // With nothing to confirm, reduce builds the new state and onUnchanged applies it. By
            // default that writes the state, but Dismiss replaces it so that only a command is
            // sent.
            onUnchanged(reduce(current))
        }
    }

    // The order matters. The state is committed first, then persist and restart commands are
    // queued in that order, and the deferred navigation runs last against the already committed
    // state. Example: committed uk, pending en, leave OpenGroup(X) gives committed en, en
    // persisted, restart, then page Group(X).
    private fun confirmLocalizationLanguageChange() {
        val current = stateFlow.value ?: return
        // Without a pending language there is nothing to confirm, so a stray confirm event changes
        // nothing and sends no commands.
        val pending = current.pendingLocalizationLanguage ?: return
        val pendingLeave = current.pendingLocalizationLeave
        // These prefs carry the confirmed language, so unlike updateProfileContent the persist
        // below stores the new language.
        val prefs = current.profilePrefs.copy(localizationLanguage = pending.languageCode)
        stateFlow.value =
            current.copy(
                profilePrefs = prefs,
                committedLocalizationLanguage = pending.languageCode,
                pendingLocalizationLanguage = null,
                pendingLocalizationLeave = null,
            )
        // The persist is queued before the restart so the collector sees the new prefs first.
        emitCommand(WorkspaceSettingsUiCommand.PersistProfilePrefs(prefs))
        emitCommand(WorkspaceSettingsUiCommand.RestartApp)
        // performLocalizationLeave reads the state again, so its change builds on the committed
        // snapshot written above.
        if (pendingLeave != null) performLocalizationLeave(pendingLeave)
    }

    // Restores the committed language for display and clears the prompt. No persist is sent,
    // because persisted prefs always held the committed language. This does not check that a
    // prompt was open.
    private fun dismissLocalizationLanguageChange() {
        val current = stateFlow.value ?: return
        val pendingLeave = current.pendingLocalizationLeave
        stateFlow.value =
            current.copy(
                profilePrefs =
                    current.profilePrefs.copy(
                        localizationLanguage = current.committedLocalizationLanguage,
                    ),
                pendingLocalizationLanguage = null,
                pendingLocalizationLeave = null,
            )
        // The navigation that triggered the prompt still happens; only the language change is
        // dropped.
        if (pendingLeave != null) performLocalizationLeave(pendingLeave)
    }

    // Applies a deferred navigation. Its branches must produce the same state as the reduce
    // lambdas in onEvent and openGroup, or a confirmed or dismissed leave would end on a different
    // page than an unprompted one.
    private fun performLocalizationLeave(leave: LocalizationPageLeave) {
        when (leave) {
            // A deferred dismissal becomes a command, matching the onUnchanged override used for
            // DismissRequested.
            LocalizationPageLeave.Dismiss -> emitCommand(WorkspaceSettingsUiCommand.Dismiss)
            LocalizationPageLeave.Index ->
                stateFlow.update {
                    it?.copy(
                        page = SettingsPage.Index,
                    )
                }
            is LocalizationPageLeave.OpenGroup ->
                stateFlow.update {
                    it?.copy(
                        page = SettingsPage.Group(leave.groupId),
                        searchQuery = "",
                    )
                }
            is LocalizationPageLeave.Search ->
                stateFlow.update {
                    it?.copy(
                        page = SettingsPage.Index,
                        searchQuery = leave.query,
                    )
                }
        }
    }

    // Blank or null input becomes null. Other input is trimmed and, when AppUiLanguages recognises
    // it, replaced by its matched code, so equal languages compare equal when prompting.
    private fun normalizedLocalizationLanguage(languageCode: String?): String? {
        if (languageCode == null) return null
        val trimmed = languageCode.trim()
        if (trimmed.isEmpty()) return null
        return AppUiLanguages.match(trimmed) ?: trimmed
    }

    // Shared path for every plain profile toggle. It stores the transformed prefs and queues them
    // for persistence. Does nothing while the screen is closed.
    private fun updateProfileContent(transform: (ProfilePrefs) -> ProfilePrefs) {
        val current = stateFlow.value ?: return
        val next = transform(current.profilePrefs)
        stateFlow.value =
            current.copy(
                profilePrefs = next,
            )
        // Persisted prefs keep the committed language, not the one still awaiting confirmation.
        emitCommand(
            WorkspaceSettingsUiCommand.PersistProfilePrefs(
                next.copy(localizationLanguage = current.committedLocalizationLanguage),
            ),
        )
    }

    // Replaces the shortcuts map with the transform's result and persists that map as it is.
    private fun updateActionShortcuts(
        transform: (Map<FrequentAction, List<String>>) -> Map<FrequentAction, List<String>>,
    ) {
        // Shortcut edits are dropped while the screen is closed, like every other edit.
        val current = stateFlow.value ?: return
        val next = transform(current.actionShortcuts)
        stateFlow.value =
            current.copy(
                actionShortcuts = next,
            )
        // The whole map is sent, so the receiver gets a complete replacement rather than a single
        // change.
        emitCommand(WorkspaceSettingsUiCommand.PersistActionShortcuts(next))
    }

    // normalized() is applied here after every transform, so both the system-default toggle and
    // the minutes edit are stored and persisted only in normalized form.
    private fun updateAutomaticScreenOff(
        transform: (AutomaticScreenOff) -> AutomaticScreenOff,
    ) {
        val current = stateFlow.value ?: return
        // The minutes branch also normalizes inside its transform; normalizing again here makes no
        // difference to the result.
        val next = transform(current.automaticScreenOff).normalized()
        stateFlow.value =
            current.copy(
                automaticScreenOff = next,
            )
        emitCommand(WorkspaceSettingsUiCommand.PersistAutomaticScreenOff(next))
    }

    // Every command goes out through this one non-suspending call, so reducers can send commands
    // synchronously from any handler.
    private fun emitCommand(command: WorkspaceSettingsUiCommand) {
        commandsChannel.trySend(command)
    }

    private companion object {
        /**
         * The same hint is passed to both the submenu load and engine selection, so the two calls
         * always use the same language scope.
         */
        const val ALL_TTS_LANGUAGES = ""
    }
}
