package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

private fun onBibleModuleSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String
) {
    // Focus is sent before the module change, so the selection applies to a window that is already
    // focused.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    onEvent(WorkspaceUiEvent.BibleModuleSelected(window.id, moduleAbbreviation))
}

private fun onBiblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference
) {
    // Unlike onBiblePositionSelectedWithFlag, this sends the event without setting
    // isStrongReference.
    onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = window.id, reference = reference))
}

private fun openNavigationHistoryFromMenu(
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>
) {
    // Anchor to the inline button when it is shown, otherwise to the overflow toggle.
    val anchorButtonId = if ("navigation_history" in (getInlineControlButtonIds(inlineControlButtonIdsState)[window.id] ?: emptyList())) {
        "navigation_history"
    } else {
        "__overflow_toggle__"
    }
    // History menu labels are passed in as ready-made strings; this function does not build them.
    onEvent(
        WorkspaceUiEvent.OpenNavigationHistory(
            windowId = window.id,
            clearItemText = navigationHistoryClearItemText,
            copyItemText = navigationHistoryCopyItemText,
            lastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
            lastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
            anchorButtonId = anchorButtonId
        )
    )
}

private fun onBibleSubmodeSelected(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    submode: BibleActionModeSubmode
) {
    // Each window has its own Bible view model, looked up by window id.
    val bibleVm = dependencies.bibleWindow.viewModelForWindow(window.id)
    bibleVm.onEvent(BibleWindowUiEvent.StartActionModeInSubmode(submode))
}

private fun onBibleWindowMenuButton(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    scope: CoroutineScope,
    content: WorkspaceWindowContent,
    presentBookNumbersSorted: (List<String>) -> List<Int>,
    maxChapterNumberForBook: (List<String>, Int) -> Int,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    wordLookupMenuOpenState: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    buttonId: String
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    // A null result means the button is not a main-menu item, so it is handled as a window control
    // button. An id with no entry in itemsById does nothing.
    when (val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)) {
        // The window was focused above, so every branch here runs with this window already
        // focused.
        null -> when (buttonId) {
            "word_lookup_action" -> {
                val inlineIds = getInlineControlButtonIds(inlineControlButtonIdsState)[window.id] ?: emptyList()
                setWordLookupMenuWindowId(wordLookupMenuWindowIdState, window.id)
                setWordLookupMenuAnchorButtonId(
                    wordLookupMenuAnchorButtonIdState,
                    if ("word_lookup_action" in inlineIds) {
                        "word_lookup_action"
                    } else {
                        "__overflow_toggle__"
                    }
                )
                // The open flag is set in a coroutine 50 ms after the window id and anchor have
                // been written, never in the same call, so both are already in place when the menu
                // opens.
                scope.launch {
                    delay(50)
                    wordLookupMenuOpenState.value = true
                }
            }
            else -> performBibleWindowControlButtonAction(
                buttonId = buttonId,
                bibleContent = content as WorkspaceWindowContent.Bible,
                onClearFindQuery = { toggleBibleWindowFindPanel(dependencies.bibleWindow, window.id) },
                onSearchInBible = {
                    val bibleVm = dependencies.bibleWindow.viewModelForWindow(window.id)
                    val findState = bibleVm.state.value.findInBook
                    val searchQuery = if (findState.open) findState.query.trim() else ""
                    if (findState.open) {
                        // The find panel is closed before the search overlay is pushed, so the two
                        // are not open at the same time.
                        bibleVm.onEvent(BibleWindowUiEvent.FindPanelToggled(false))
                    }
                    pushOverlay(WorkspaceOverlay.BibleSearch(searchQuery))
                },
                onSelectBiblePosition = { onBiblePositionSelected(onEvent, window, it) },
                onMaximizeWindow = { onEvent(WorkspaceUiEvent.WindowMaximize(window.id)) },
                onNavigateBackHistory = { onEvent(WorkspaceUiEvent.NavigateHistoryBack(window.id)) },
                onNavigateForwardHistory = { onEvent(WorkspaceUiEvent.NavigateHistoryForward(window.id)) },
                onOpenNavigationHistory = {
                    openNavigationHistoryFromMenu(
                        window = window,
                        onEvent = onEvent,
                        navigationHistoryClearItemText = navigationHistoryClearItemText,
                        navigationHistoryCopyItemText = navigationHistoryCopyItemText,
                        navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                        navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
                        inlineControlButtonIdsState = inlineControlButtonIdsState
                    )
                },
                onShowSubheading = {
                    dependencies.bibleWindow.viewModelForWindow(window.id)
                        .onEvent(BibleWindowUiEvent.ShowCurrentSubheading)
                },
                onShowModuleIntroduction = {
                    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                    pushOverlay(WorkspaceOverlay.BibleModuleIntroduction(window.id, 0))
                },
                onStartTextToSpeechFromPosition = {
                    dependencies.bibleWindow.viewModelForWindow(window.id)
                        .onEvent(BibleWindowUiEvent.StartBibleTtsFromPosition)
                },
                onGoToRandomVerse = { onEvent(WorkspaceUiEvent.GoToRandomVerse(window.id)) },
                onPreviousVerse = { scrollShortcutRegistry.active?.previousVerse() },
                onNextVerse = { scrollShortcutRegistry.active?.nextVerse() },
                onSwitchToolbarModule = {
                    val target = WindowModuleQuickSelection.nextModuleAbbreviation(
                        input = bibleModuleQuickSelectionInput,
                        currentModuleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation
                    )
                    if (target != null) {
                        onEvent(WorkspaceUiEvent.BibleModuleSelected(window.id, target))
                    }
                },
                onToggleFavoriteModuleSelection = { onEvent(WorkspaceUiEvent.FavoriteBibleModuleToggled(window.id)) },
                onOpenSubmode = { onBibleSubmodeSelected(dependencies, window, it) },
                presentBookNumbersSorted = presentBookNumbersSorted,
                maxChapterNumberForBook = maxChapterNumberForBook
            )
        }
        else -> itemsById(platformWorkspaceMenuGroups())[mainMenuItemId]?.let { item ->
            menuActions.perform(
                item = item,
                activeReference = menuCurrentBibleReference
            )
        }
    }
}

private fun onMenuButtonLongClick(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    content: WorkspaceWindowContent,
    scope: CoroutineScope,
    nightModeFollowMenuAnchorButtonIdState: MutableState<String?>,
    nightModeFollowMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdState: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuExpandedState: MutableState<Boolean>,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>,
    bibleTtsLongPressAnchorButtonIdState: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdState: MutableState<String?>,
    buttonId: String
) {
    val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)
    when {
        // Night mode gets its follow-system menu only where system dark mode is supported.
        // Otherwise it falls through to the generic performLong branch below, so keep this branch
        // first.
        mainMenuItemId == "night_mode" &&
            supportsSystemDarkMode() -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            // The anchor is the pressed overflow button id itself, not the main-menu item id.
            setNightModeFollowMenuAnchorButtonId(nightModeFollowMenuAnchorButtonIdState, buttonId)
            setNightModeFollowMenuWindowId(nightModeFollowMenuWindowIdState, window.id)
        }

        mainMenuItemId == "profiles" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            setProfileDeviceSettingsMenuAnchorButtonId(profileDeviceSettingsMenuAnchorButtonIdState, buttonId)
            setProfileDeviceSettingsMenuWindowId(profileDeviceSettingsMenuWindowIdState, window.id)
            // Unlike night mode, the profiles menu is shown by setting its expanded flag
            // explicitly.
            setProfileDeviceSettingsMenuExpanded(profileDeviceSettingsMenuExpandedState, true)
        }

        // Only reached for menu items other than the special cases above; an unknown item id is
        // ignored and the window is not focused.
        mainMenuItemId != null -> {
            itemsById(platformWorkspaceMenuGroups())[mainMenuItemId]?.let { item ->
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                menuActions.performLong(
                    item = item,
                    activeReference = menuCurrentBibleReference
                )
            }
        }

        else -> when (buttonId) {
            "navigate_back",
            "navigate_forward" -> {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                // Back and forward anchor the history menu to the pressed button itself, not to
                // the inline-or-overflow choice used when opening it from the menu.
                onEvent(
                    WorkspaceUiEvent.OpenNavigationHistory(
                        windowId = window.id,
                        clearItemText = navigationHistoryClearItemText,
                        copyItemText = navigationHistoryCopyItemText,
                        lastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                        lastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
                        anchorButtonId = buttonId
                    )
                )
            }
            "random_verse" -> {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(WorkspaceUiEvent.OpenRandomVerseOptions(window.id))
            }
            "module_introduction" -> {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(
                    WorkspaceOverlay.BibleModuleIntroduction(
                        windowId = window.id,
                        bookNumber = (content as WorkspaceWindowContent.Bible).currentBibleReference().bookNumber
                    )
                )
            }
            "favorite_bible_module" -> {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(WorkspaceUiEvent.FavoriteBibleModuleAssignmentToggled(window.id))
            }
            "text_to_speech" -> {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                val inlineIds = getInlineControlButtonIds(inlineControlButtonIdsState)[window.id] ?: emptyList()
                // The menu anchors to the inline TTS button when it is shown, otherwise to the
                // overflow toggle.
                val anchorButtonId = if ("text_to_speech" in inlineIds) {
                    "text_to_speech"
                } else {
                    "__overflow_toggle__"
                }
                if (anchorButtonId == "__overflow_toggle__") {
                    // When the TTS menu anchors to the overflow toggle, opening is launched on the
                    // scope rather than run inline, so it happens after this call returns; an
                    // inline anchor opens at once.
                    scope.launch {
                        openBibleTtsLongPressMenu(
                            anchorButtonId = anchorButtonId,
                            window = window,
                            bibleTtsLongPressAnchorButtonIdState = bibleTtsLongPressAnchorButtonIdState,
                            bibleTtsLongPressMenuWindowIdState = bibleTtsLongPressMenuWindowIdState
                        )
                    }
                } else {
                    openBibleTtsLongPressMenu(
                        anchorButtonId = anchorButtonId,
                        window = window,
                        bibleTtsLongPressAnchorButtonIdState = bibleTtsLongPressAnchorButtonIdState,
                        bibleTtsLongPressMenuWindowIdState = bibleTtsLongPressMenuWindowIdState
                    )
                }
            }
        }
    }
}

private fun onControlButtonBoundsChanged(
    window: WorkspaceWindow,
    controlButtonBoundsState: MutableState<Map<String, Map<String, Rect>>>,
    buttonId: String,
    bounds: Rect?
) {
    // A null bounds value is passed through to updateButtonBounds together with the window and
    // button ids.
    setControlButtonBounds(
        controlButtonBoundsState,
        updateButtonBounds(getControlButtonBounds(controlButtonBoundsState), window.id, buttonId, bounds)
    )
}

private fun onInlineControlButtonIdsChanged(
    window: WorkspaceWindow,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>,
    ids: List<String>
) {
    // Adding the pair replaces only this window's list; entries for other windows stay as they
    // are.
    setInlineControlButtonIds(
        inlineControlButtonIdsState,
        getInlineControlButtonIds(inlineControlButtonIdsState) + (window.id to ids)
    )
}

private fun onBibleSearchOpened(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    initialQuery: String
) {
    // The window is focused before the search overlay opens with the given initial query.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.BibleSearch(initialQuery = initialQuery))
}

private fun onFingerSubmodesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    fingerSubmodes: BibleActionModeFingerSubmodes
) {
    onEvent(WorkspaceUiEvent.BibleActionModeFingerSubmodesChanged(fingerSubmodes))
}

private fun onSelectionModePreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: BibleSelectionModePreferences
) {
    onEvent(WorkspaceUiEvent.BibleSelectionModePreferencesChanged(preferences))
}

private fun onTtsPreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: TtsProfileContent
) {
    onEvent(WorkspaceUiEvent.TtsPreferencesChanged(preferences))
}

private fun onBiblePositionSelectedWithFlag(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference
) {
    // Same event as onBiblePositionSelected, but marked as a Strong's reference navigation.
    onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = window.id, reference = reference, isStrongReference = true))
}

private fun onMarkupToolPreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: BibleMarkupToolPreferences
) {
    onEvent(WorkspaceUiEvent.BibleMarkupToolPreferencesChanged(preferences))
}

private fun onVersesSharingPreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: VersesSharingPreferences,
    expandedGroups: List<VersesSharingGroupId>?,
    action: VersesSharingAction
) {
    onEvent(
        WorkspaceUiEvent.VersesSharingPreferencesChanged(
            preferences = preferences,
            expandedGroups = expandedGroups,
            action = action
        )
    )
}

private fun onBibleActionModeButtonsOpened(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    submode: BibleActionModeSubmode
) {
    // The window is focused before the action-mode buttons overlay is pushed.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.BibleActionModeButtons(submode))
}
