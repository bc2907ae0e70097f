package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.feature.shortcut.FrequentAction
import ua.fenvovan.mp.feature.shortcut.FrequentActionDispatcher
import ua.fenvovan.mp.feature.shortcut.FrequentActionHardwareKeyBridge
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

private fun onWindowClose(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.WindowClose(windowId))
}

private fun onActivateBibleWindow(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.ActivateBibleWindow(windowId))
}

private fun onSynchronizeBibleWindowsChanged(onEvent: (WorkspaceUiEvent) -> Unit, synchronize: Boolean) {
    onEvent(WorkspaceUiEvent.SynchronizeBibleWindowsChanged(synchronize))
}

private fun onProfilePrefsChanged(onEvent: (WorkspaceUiEvent) -> Unit, content: ProfilePrefs) {
    onEvent(WorkspaceUiEvent.ProfilePrefsChanged(content))
}

private fun onNavigateHistoryBack(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.NavigateHistoryBack(windowId))
}

private fun onNavigateHistoryForward(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.NavigateHistoryForward(windowId))
}

private fun onBiblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    reference: BibleReference,
) {
    onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId, reference))
}

private fun onOpenNavigationHistory(
    onEvent: (WorkspaceUiEvent) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    inlineControlButtonIdsByWindowId: MutableState<Map<String, List<String>>>,
    windowId: String,
) {
    // A window with no recorded inline buttons gets an empty list, which anchors the menu to the
    // overflow toggle.
    val inlineIds = inlineControlButtonIdsByWindowId.value[windowId] ?: emptyList()
    // Anchor the menu to the history button when it is shown inline, otherwise to the overflow toggle.
    val anchorButtonId = if (inlineIds.contains("navigation_history")) "navigation_history" else "__overflow_toggle__"
    onEvent(
        WorkspaceUiEvent.OpenNavigationHistory(
            windowId,
            navigationHistoryClearItemText,
            navigationHistoryCopyItemText,
            navigationHistoryLastStrongUsageItemText,
            navigationHistoryLastCrossReferencesItemText,
            anchorButtonId,
        ),
    )
}

/**
 * Installs the single global chord handler and clears it on dispose. The State holders are read at
 * chord time, so shortcut, speech and handler changes apply without rebinding.
 */
private fun DisposableEffectScope.bindHardwareKeyChords(
    workspaceKeyFocus: WorkspaceKeyFocus,
    latestActionShortcuts: State<Map<FrequentAction, List<String>>>,
    latestTtsSpeaking: State<Boolean>,
    latestFrequentActionHandler: State<WorkspaceFrequentActionHandler>,
): DisposableEffectResult {
    // Returning false leaves a chord unhandled when the focused element does not allow it.
    // Otherwise the dispatcher's result decides.
    FrequentActionHardwareKeyBridge.setOnChord { chord ->
        if (!workspaceKeyFocus.allowsChord(chord)) {
            return@setOnChord false
        }
        FrequentActionDispatcher.dispatch(
            chord,
            latestActionShortcuts.value,
            latestTtsSpeaking.value,
            latestFrequentActionHandler.value,
        )
    }
    // Clearing on dispose stops chords from reaching a handler whose screen has left composition.
    return onDispose {
        FrequentActionHardwareKeyBridge.setOnChord(null)
    }
}

@Composable
private fun DrawerMenuContent(
    drawerState: DrawerState,
    dependencies: WorkspaceScreenDependencies,
    deviceAppState: DeviceAppState?,
    appearanceMode: AppearanceMode,
    systemIsNight: Boolean,
    screenOrientationLock: ScreenOrientationLock,
    tipOnLongTouch: Boolean,
    mainMenuArrangement: MainMenuArrangement,
    menuCurrentBibleReference: BibleReference?,
    menuActions: WorkspaceMenuActionHandlers,
    onEvent: (WorkspaceUiEvent) -> Unit,
    drawerMenuArranging: MutableState<Boolean>,
) {
    WorkspaceDrawer(
        isDrawerOpen = drawerState.isOpen,
        onArrangeActiveChanged = remember { { active: Boolean -> drawerMenuArranging.value = active } },
        appVersion = dependencies.appVersion,
        appearanceMode = appearanceMode,
        systemIsNight = systemIsNight,
        screenOrientationLock = screenOrientationLock,
        tipOnLongTouch = tipOnLongTouch,
        mainMenuArrangement = mainMenuArrangement,
        currentBibleReference = menuCurrentBibleReference,
        shellProfilePath = deviceAppState?.activeProfilePath,
        menuActions = menuActions,
        onMainMenuArrangementChanged = remember(onEvent) {
            { arrangement: MainMenuArrangement ->
                onEvent(WorkspaceUiEvent.MainMenuArrangementChanged(arrangement))
            }
        },
    )
}

/**
 * The raw measured size is stored first, so anything reading hostSize while handling the event
 * sees the new value. The layout size is derived from the measured size and the four IME inset
 * values and is sent alongside it.
 */
private fun onWorkspaceHostMeasured(
    density: Density,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: MutableState<IntSize>,
    measured: IntSize,
) {
    hostSize.value = measured
    // The tile gap is converted to pixels here because the event carries pixel values, not Dp.
    val tileGapPx = with(density) { WorkspaceDimensions.tileWindowGap.toPx() }
    val layoutSize = workspaceLayoutHostSize(measured, imeLeftPx, imeTopPx, imeRightPx, imeBottomPx)
    onEvent(WorkspaceUiEvent.WorkspaceSizeChanged(measured, tileGapPx, layoutSize))
}

/**
 * Focuses the window before resizing so the resize applies to the front window. hostSize is read
 * at drag time, so each resize step uses the latest measurement.
 */
private fun onFreeformWindowResize(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    bumpMoveResizeActivity: () -> Unit,
    hostSize: MutableState<IntSize>,
    dragAmount: Offset,
    anchors: FreeformResizeAnchors,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    bumpMoveResizeActivity()
    onEvent(
        WorkspaceUiEvent.WindowResized(
            window.id,
            dragAmount,
            hostSize.value,
            anchors.fromLeft,
            anchors.fromTop,
        ),
    )
}

/**
 * Records the reload request id current when the window first enters composition. getOrPut keeps
 * an existing entry, so recomposing does not overwrite it. The entry is removed when the window
 * leaves.
 */
private fun DisposableEffectScope.trackAnnotationsLaidOut(
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    window: WorkspaceWindow,
    annotationsContentReloadRequestId: MutableState<Long>,
): DisposableEffectResult {
    annotationsLaidOutByWindow.getOrPut(window.id) { annotationsContentReloadRequestId.value }
    return onDispose {
        annotationsLaidOutByWindow.remove(window.id)
    }
}

// Converts a reference in the current versification to the module's native one.
private fun toModuleNativeReference(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    reference: BibleReference,
): BibleReference {
    val brn = dependencies.versificationCoordinator.toNativeForModule(
        reference,
        (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
    )
    return BibleReference(
        brn.bookNumber,
        brn.chapterNumber,
        brn.verseNumber,
        reference.scrollPercentage,
        brn.moduleAbbreviation ?: content.moduleAbbreviation,
        brn.segmentNumber,
    )
}

// Converts a module-native reference back to the current versification.
private fun toCurrentReference(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    reference: BibleReference,
): BibleReference {
    // A missing verse is treated as verse 1 so that a chapter-level reference still maps.
    return dependencies.versificationCoordinator.toCurrentForModule(
        BibleReferenceNative(
            reference.bookNumber,
            reference.chapterNumber,
            reference.verseNumber ?: 1,
            reference.segmentNumber,
            moduleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
        ),
        reference.scrollPercentage,
    )
}

/**
 * Maps a driver window's native position into the follower module's native numbering. A missing
 * verse becomes 1, and the driver's scroll percentage is kept.
 */
private fun alignToFollowerModule(
    dependencies: WorkspaceScreenDependencies,
    driverModule: String,
    followerModule: String,
    driverNative: BibleReference,
): BibleReference {
    val aligned = dependencies.versificationCoordinator.alignNativeToModule(
        driverModule,
        followerModule,
        BibleReferenceNative(
            driverNative.bookNumber,
            driverNative.chapterNumber,
            driverNative.verseNumber ?: 1,
            driverNative.segmentNumber,
            moduleAbbreviation = driverModule,
        ),
    )
    // Falls back to followerModule when the aligned result carries no abbreviation.
    return BibleReference(
        aligned.bookNumber,
        aligned.chapterNumber,
        aligned.verseNumber,
        driverNative.scrollPercentage,
        aligned.moduleAbbreviation ?: followerModule,
        aligned.segmentNumber,
    )
}

/**
 * Returns null when the lookup has no value for that book. Throws ClassCastException for non-Bible
 * content.
 */
private fun maxChapterNumberInModule(
    maxChapterNumberForBook: (String, Int) -> Int?,
    content: WorkspaceWindowContent,
    bookNumber: Int,
): Int? {
    return maxChapterNumberForBook((content as WorkspaceWindowContent.Bible).moduleAbbreviation, bookNumber)
}

private fun onBibleCurrentReferenceChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    currentReference: BibleReference?,
) {
    onEvent(WorkspaceUiEvent.BibleCurrentReferenceChanged(window.id, currentReference, true))
}

private fun onBibleScrollCommitted(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    currentReference: BibleReference?,
    controlPanelHiddenFraction: Float,
) {
    onEvent(WorkspaceUiEvent.BibleScrollCommitted(window.id, currentReference, controlPanelHiddenFraction))
}

private fun onBibleCommentaryScrollActivity(
    showStartupSplash: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference,
) {
    // Commentary scroll activity is not reported while the startup splash is shown.
    if (!showStartupSplash) {
        onEvent(WorkspaceUiEvent.BibleCommentaryScrollActivity(window.id, reference))
    }
}
