package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * The target window comes from the user-defined cross reference request, not from the focused
 * window.
 */
private fun biblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    udRequest: UserDefinedCrossReferencesRequest,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.BiblePositionSelected(
            windowId = udRequest.windowId,
            reference = reference,
        ),
    )
}

/**
 * Same event as for cross references, but the window is the one that owns the overflow menu.
 */
private fun overflowBiblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.BiblePositionSelected(
            windowId = overflowMenuReport.windowId,
            reference = reference,
        ),
    )
}

private fun startActionModeInSubmode(
    dependencies: WorkspaceScreenDependencies,
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    submode: BibleActionModeSubmode,
) {
    // This event goes straight to the window's own view model rather than through the workspace
    // onEvent.
    dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId).onEvent(
        BibleWindowUiEvent.StartActionModeInSubmode(submode),
    )
}

private fun onProfilePrefsChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: ProfilePrefs,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            content = content,
        ),
    )
}

/**
 * Any pending user-defined cross reference request is cleared before the per-verse overlay is
 * pushed.
 */
private fun crossReferencesForVerseSelected(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    userDefinedCrossReferencesRequestDelegate: MutableState<UserDefinedCrossReferencesRequest?>,
    request: CrossReferencesForVerseRequest,
) {
    // The request is cleared before the overlay is pushed, so the two are never pending at the
    // same time.
    setUserDefinedCrossReferencesRequest(userDefinedCrossReferencesRequestDelegate, null)
    pushOverlay(
        WorkspaceOverlay.CrossReferencesForVerse(
            request = request,
        ),
    )
}

/**
 * Handles a tap on an overflow menu button in a Bible window. The steps are: focus, then the
 * "features" special case, then main menu items, then word lookup, and finally the Bible window
 * control actions.
 */
private fun overflowMenuButtonClicked(
    onEvent: (WorkspaceUiEvent) -> Unit,
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    scope: CoroutineScope,
    overflowMenuContent: WorkspaceWindowContent.Bible,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference,
    wordLookupMenuWindowIdDelegate: MutableState<String?>,
    wordLookupMenuAnchorButtonIdDelegate: MutableState<String?>,
    wordLookupMenuOpenDelegate: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    buttonId: String,
) {
    // Every button first focuses its window, so any action that follows works on the focused
    // window.
    onEvent(WorkspaceUiEvent.WindowFocus(overflowMenuReport.windowId))
    // The "features" button only expands the overflow menu and stops there.
    if (buttonId == "features") {
        onEvent(
            WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(
                windowId = overflowMenuReport.windowId,
                expanded = true,
            ),
        )
        return
    }
    // Ids that map to a main menu item win over the control button ids below. An id missing from
    // the menu groups does nothing beyond focusing the window.
    val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)
    when {
        mainMenuItemId != null -> {
            val definition = itemsById(platformWorkspaceMenuGroups())[mainMenuItemId]
            definition?.let { item ->
                menuActions.perform(item, menuCurrentBibleReference)
            }
        }

        buttonId == "word_lookup_action" -> {
            setWordLookupMenuWindowId(wordLookupMenuWindowIdDelegate, overflowMenuReport.windowId)
            // The anchor is the overflow toggle id rather than the pressed buttonId. Navigation
            // history opened from this menu uses the same anchor.
            setWordLookupMenuAnchorButtonId(wordLookupMenuAnchorButtonIdDelegate, "__overflow_toggle__")
            // The window id and anchor are stored before the menu is opened, so the menu reads
            // values that are already set.
            scope.launch { wordLookupMenuOpen(wordLookupMenuOpenDelegate) }
        }

        else ->
            performBibleWindowControlButtonAction(
                buttonId = buttonId,
                bibleContent = overflowMenuContent,
                toggleFindPanel = {
                    toggleBibleWindowFindPanel(
                        bibleWindowDependencies = dependencies.bibleWindow,
                        windowId = overflowMenuReport.windowId,
                    )
                },
                openBibleSearch = {
                    val bibleVm = dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId)
                    val findState = bibleVm.state.value.findInBook
                    // An open find panel hands its query over to the search and is closed
                    val prefill = if (findState.open) findState.query.trim() else ""
                    if (findState.open) {
                        bibleVm.onEvent(BibleWindowUiEvent.FindPanelToggled(false))
                    }
                    pushOverlay(
                        WorkspaceOverlay.BibleSearch(
                            initialQuery = prefill,
                        ),
                    )
                },
                openBiblePositionSelection = { overflowBiblePositionSelected(onEvent, overflowMenuReport, it) },
                openBibleWindowsConfiguration = {
                    onEvent(WorkspaceUiEvent.WindowMaximize(overflowMenuReport.windowId))
                },
                navigateBibleHistoryBack = {
                    onEvent(WorkspaceUiEvent.NavigateHistoryBack(overflowMenuReport.windowId))
                },
                navigateBibleHistoryForward = {
                    onEvent(WorkspaceUiEvent.NavigateHistoryForward(overflowMenuReport.windowId))
                },
                openBibleNavigationHistory = {
                    onEvent(
                        WorkspaceUiEvent.OpenNavigationHistory(
                            overflowMenuReport.windowId,
                            navigationHistoryClearItemText,
                            navigationHistoryCopyItemText,
                            navigationHistoryLastStrongUsageItemText,
                            navigationHistoryLastCrossReferencesItemText,
                            "__overflow_toggle__",
                        ),
                    )
                },
                openBibleWindowBookmarkList = {
                    dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId).onEvent(
                        BibleWindowUiEvent.ShowCurrentSubheading,
                    )
                },
                openBibleModuleIntroduction = {
                    onEvent(WorkspaceUiEvent.WindowFocus(overflowMenuReport.windowId))
                    pushOverlay(
                        WorkspaceOverlay.BibleModuleIntroduction(
                            windowId = overflowMenuReport.windowId,
                            bookNumber = 0,
                        ),
                    )
                },
                startBibleTtsFromPosition = {
                    dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId).onEvent(
                        BibleWindowUiEvent.StartBibleTtsFromPosition,
                    )
                },
                openRandomBibleVerse = {
                    onEvent(WorkspaceUiEvent.GoToRandomVerse(overflowMenuReport.windowId))
                },
                goToPreviousBibleVerse = {
                    scrollShortcutRegistry.active?.previousVerse()
                },
                goToNextBibleVerse = {
                    scrollShortcutRegistry.active?.nextVerse()
                },
                selectNextBibleModule = {
                    WindowModuleQuickSelection.nextModuleAbbreviation(
                        bibleModuleQuickSelectionInput,
                        overflowMenuContent.moduleAbbreviation,
                    )?.let { moduleAbbreviation ->
                        onEvent(
                            WorkspaceUiEvent.BibleModuleSelected(
                                windowId = overflowMenuReport.windowId,
                                moduleAbbreviation = moduleAbbreviation,
                            ),
                        )
                    }
                },
                toggleFavoriteBibleModule = {
                    onEvent(
                        WorkspaceUiEvent.FavoriteBibleModuleToggled(
                            windowId = overflowMenuReport.windowId,
                        ),
                    )
                },
                startActionModeInSubmode = {
                    startActionModeInSubmode(
                        dependencies = dependencies,
                        overflowMenuReport = overflowMenuReport,
                        submode = it,
                    )
                },
                presentBookNumbersSorted = presentBookNumbersSorted,
                maxChapterNumberForBook = maxChapterNumberForBook,
            )
    }
}

/**
 * Handles a long press on an overflow menu button. The branches are tried in order, so the
 * specific ids must stay ahead of the general main menu branch. A button that matches no branch
 * does nothing, not even focus.
 */
private fun overflowMenuButtonLongClicked(
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    onEvent: (WorkspaceUiEvent) -> Unit,
    scope: CoroutineScope,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    overflowMenuContent: WorkspaceWindowContent.Bible,
    nightModeFollowMenuAnchorButtonIdDelegate: MutableState<String?>,
    nightModeFollowMenuWindowIdDelegate: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdDelegate: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdDelegate: MutableState<String?>,
    profileDeviceSettingsMenuExpandedDelegate: MutableState<Boolean>,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    bibleTtsLongPressAnchorButtonIdDelegate: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdDelegate: MutableState<String?>,
    buttonId: String,
) {
    val windowId = overflowMenuReport.windowId
    val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)
    when {
        // Without system dark mode support, "night_mode" falls through to the general main menu
        // branch and its long action.
        mainMenuItemId == "night_mode" &&
            supportsSystemDarkMode() -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                nightModeFollowMenu(
                    windowId = windowId,
                    anchorButtonIdDelegate = nightModeFollowMenuAnchorButtonIdDelegate,
                    windowIdDelegate = nightModeFollowMenuWindowIdDelegate,
                )
            }
        }

        mainMenuItemId == "profiles" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                profileDeviceSettingsMenu(
                    windowId = windowId,
                    anchorButtonIdDelegate = profileDeviceSettingsMenuAnchorButtonIdDelegate,
                    windowIdDelegate = profileDeviceSettingsMenuWindowIdDelegate,
                    expandedDelegate = profileDeviceSettingsMenuExpandedDelegate,
                )
            }
        }

        // The window is focused only when the item exists. An unknown id leaves focus unchanged.
        mainMenuItemId != null -> {
            val definition = itemsById(platformWorkspaceMenuGroups())[mainMenuItemId]
            definition?.let { item ->
                onEvent(WorkspaceUiEvent.WindowFocus(windowId))
                menuActions.performLong(item, menuCurrentBibleReference)
            }
        }

        // Both back and forward open the same navigation history menu. The direction is not passed
        // on.
        buttonId == "navigate_back" ||
            buttonId == "navigate_forward" ->
            {
                onEvent(WorkspaceUiEvent.WindowFocus(windowId))
                scope.launch {
                    navigationHistory(
                        onEvent = onEvent,
                        windowId = windowId,
                        navigationHistoryClearItemText = navigationHistoryClearItemText,
                        navigationHistoryCopyItemText = navigationHistoryCopyItemText,
                        navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                        navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
                    )
                }
            }

        // A long press toggles the assignment of the favorite module, while a short press toggles
        // the favorite itself.
        buttonId == "favorite_bible_module" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            onEvent(
                WorkspaceUiEvent.FavoriteBibleModuleAssignmentToggled(
                    windowId = windowId,
                ),
            )
        }

        buttonId == "random_verse" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                randomVerse(
                    onEvent = onEvent,
                    windowId = windowId,
                )
            }
        }

        // Unlike the short press, which passes book number 0, the long press opens the
        // introduction at the book currently shown.
        buttonId == "module_introduction" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            pushOverlay(
                WorkspaceOverlay.BibleModuleIntroduction(
                    windowId = windowId,
                    bookNumber = overflowMenuContent.currentBibleReference().bookNumber,
                ),
            )
        }

        buttonId == "text_to_speech" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                textToSpeech(
                    windowId = windowId,
                    anchorButtonIdDelegate = bibleTtsLongPressAnchorButtonIdDelegate,
                    windowIdDelegate = bibleTtsLongPressMenuWindowIdDelegate,
                )
            }
        }
    }
}

private fun windowFocusRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(windowId))
}

private fun windowResized(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    dragAmount: Offset,
    resizeHostSize: IntSize,
) {
    onEvent(WorkspaceUiEvent.WindowResized(windowId, dragAmount, resizeHostSize))
}

private fun menuTabOffset(
    menuTabTopPx: Int,
    density: Density,
): IntOffset {
    // The tab always sits at the left edge, and only its vertical position comes from the caller.
    val x = 0
    val y = menuTabTopPx
    return IntOffset(x, y)
}

private fun menuTabDragged(
    menuTabHeightPx: Float,
    onEvent: (WorkspaceUiEvent) -> Unit,
    menuTabYFraction: Float,
    hostSizeDelegate: MutableState<IntSize>,
    dragDelta: Float,
) {
    // The host size is read on each drag step, so a resize between steps changes how far one pixel
    // moves the fraction.
    val hostSize = getHostSize(hostSizeDelegate)
    // The tab position is kept as a fraction of the height the tab can travel within
    val movableHeight = (hostSize.height - menuTabHeightPx).coerceAtLeast(1f)
    // Example: host height 1000 and tab height 100 give a travel of 900, so dragging 90 px down
    // from 0.5 gives 0.6. The floor of 1 keeps the division finite when the host is no taller than
    // the tab, and the clamp keeps the tab inside its track.
    val newFraction = (menuTabYFraction + dragDelta / movableHeight).coerceIn(0f, 1f)
    onEvent(WorkspaceUiEvent.MainMenuTabYFractionChanged(newFraction))
}
