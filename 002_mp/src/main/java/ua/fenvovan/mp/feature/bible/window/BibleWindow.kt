/*
 * Composes one Bible window from a scrolling document layer and a set of overlays, keeping the
 * control panel's hidden offset, menu expansion flags and scroll bookkeeping in MutableState
 * objects remembered inside BibleWindow. Scroll deltas from the document layer arrive through
 * BibleWindowScrollPanelCallbacks and are partly consumed by sliding the panel in
 * applyScrollDeltaToControlPanel. A window with a synced panel also publishes the panel's hidden
 * fraction to the scroll sync hub, while a follower applies a fraction it receives through its
 * sync props. Scroll places reported through BibleWindowScrollReferenceCallbacks are stored as the
 * resolved scroll reference, turned into live reading events, and forwarded to the host only when
 * the window is not a sync follower. The small read and write helpers act on the state objects
 * themselves, so BibleWindow and BibleWindowControlOverlays share one set of states that each side
 * can read and write.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.abs
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.control.WorkspaceStatusChipsOverlay
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.actionModeControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.subheading.CurrentSubheadingBalloon
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_bible_search

/**
 * Wraps BibleWindowControl in a full-width column that carries the panel shadow, and passes its
 * arguments straight through. The underline type and colour indexes come from state rather than
 * from parameters, and the markup tool controls are enabled only while
 * state.markupForcedEraseActive is false.
 */
@Composable
private fun BibleWindowControlPanel(
    modifier: Modifier = Modifier,
    placement: ControlPanelPlacement,
    controlDragModifier: Modifier,
    state: BibleWindowState,
    windowSyncFollower: Boolean,
    syncFollowReference: BibleReference?,
    driverPositionReference: BibleReference?,
    nativeToCurrentScrollReference: (BibleReference) -> BibleReference,
    alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference,
    onPositionLabelDiagnostic: (String) -> Unit = {},
    onModuleClick: () -> Unit,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps? = null,
    favoriteModuleAbbreviation: String = "",
    onPositionClick: () -> Unit,
    onPositionLongClick: (() -> Unit)? = null,
    positionLongPressText: String? = null,
    positionTipText: String? = null,
    controlButtons: List<WindowControlButtonDescriptor>,
    onControlButtonsConfigure: () -> Unit,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsVerticalFling: () -> Unit = {},
    onInlineControlButtonIdsChanged: (List<String>) -> Unit,
    onControlButtonClick: (String) -> Unit,
    onControlButtonLongClick: (String) -> Unit = {},
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
    actionModeButtons: List<WindowControlButtonDescriptor>,
    onActionModeButtonsConfigure: () -> Unit,
    actionModeButtonsExpanded: Boolean,
    onActionModeButtonsExpandedChange: (Boolean) -> Unit,
    onInlineActionModeButtonIdsChanged: (List<String>) -> Unit,
    onActionModeButtonClick: (String) -> Unit,
    onActionModeButtonLongClick: (String) -> Unit = {},
    onActionModeSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    onActionModeSelectionSummaryClick: () -> Unit,
    onTtsRateDelta: (Float) -> Unit = {},
    ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps = BibleTtsPlayLongPressMenuProps(),
    onActionModeExit: () -> Unit,
    onHighlightColorIndexSelected: (Int) -> Unit,
    onUnderlineTypeIndexSelected: (Int) -> Unit = {},
    onUnderlineColorIndexSelected: (Int) -> Unit = {},
    statusMenuProps: BibleWindowStatusMenuProps,
    windowTypeMenuProps: BibleWindowTypeMenuProps,
    controlPanelElevationScale: Float = 1f,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onMenuAnchorCenterXChanged: (Int) -> Unit = {},
) {
    // The shadow is the panel elevation times controlPanelElevationScale, so an elevation of 8 dp
    // at scale 0.5 gives a 4 dp shadow. A scaled result of 0 dp or less adds no shadow modifier at
    // all, which is what a scale of 0 produces.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                panelElevationDp()
                    .times(controlPanelElevationScale)
                    .let { scaledElevation ->
                        if (scaledElevation > 0.dp) Modifier.shadow(scaledElevation) else Modifier
                    },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // markupToolControlsEnabled is the inverse of markupForcedEraseActive, so the markup tools
        // stay disabled for as long as forced erase is on.
        BibleWindowControl(
            dragModifier = controlDragModifier,
            state = state,
            controlPanelPlacement = placement,
            windowSyncFollower = windowSyncFollower,
            syncFollowReference = syncFollowReference,
            driverPositionReference = driverPositionReference,
            nativeToCurrentScrollReference = nativeToCurrentScrollReference,
            alignDriverNativeScrollReference = alignDriverNativeScrollReference,
            onModuleClick = onModuleClick,
            moduleQuickSelection = moduleQuickSelection,
            favoriteModuleAbbreviation = favoriteModuleAbbreviation,
            onPositionClick = onPositionClick,
            onPositionLongClick = onPositionLongClick,
            positionLongPressText = positionLongPressText,
            positionTipText = positionTipText,
            controlButtons = controlButtons,
            controlButtonsExpanded = controlButtonsExpanded,
            onControlButtonsExpandedChange = onControlButtonsExpandedChange,
            onControlButtonsVerticalFling = onControlButtonsVerticalFling,
            onControlButtonsConfigure = onControlButtonsConfigure,
            onControlButtonClick = onControlButtonClick,
            onControlButtonLongClick = onControlButtonLongClick,
            onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            onInlineControlButtonIdsChanged = onInlineControlButtonIdsChanged,
            actionModeButtons = actionModeButtons,
            actionModeButtonsExpanded = actionModeButtonsExpanded,
            onActionModeButtonsExpandedChange = onActionModeButtonsExpandedChange,
            onActionModeButtonsConfigure = onActionModeButtonsConfigure,
            onActionModeButtonClick = onActionModeButtonClick,
            onActionModeButtonLongClick = onActionModeButtonLongClick,
            onInlineActionModeButtonIdsChanged = onInlineActionModeButtonIdsChanged,
            onActionModeSubmodeSelected = onActionModeSubmodeSelected,
            onActionModeSelectionSummaryClick = onActionModeSelectionSummaryClick,
            onTtsRateDelta = onTtsRateDelta,
            ttsPlayLongPressMenu = ttsPlayLongPressMenu,
            onActionModeExit = onActionModeExit,
            onHighlightColorIndexSelected = onHighlightColorIndexSelected,
            underlineTypeIndex = state.underlineTypeIndex,
            onUnderlineTypeIndexSelected = onUnderlineTypeIndexSelected,
            underlineColorIndex = state.underlineColorIndex,
            onUnderlineColorIndexSelected = onUnderlineColorIndexSelected,
            markupToolControlsEnabled = !state.markupForcedEraseActive,
            statusMenuProps = statusMenuProps,
            windowTypeMenuProps = windowTypeMenuProps,
            windowLayoutCoordinates = windowLayoutCoordinates,
            onMenuAnchorCenterXChanged = onMenuAnchorCenterXChanged,
            onPositionLabelDiagnostic = onPositionLabelDiagnostic,
        )
    }
}

/**
 * Handles a triple-dot press by closing both local chrome menus and, when it is open, the find
 * panel, and only then calling onTripleDotClicked. Unlike the triple-dot lambda in
 * BibleWindowControlOverlays, it closes the find panel whichever way the overflow is being
 * toggled.
 */
internal fun onTripleDotClick(
  state: BibleWindowState,
  onEvent: (BibleWindowUiEvent) -> Unit,
  onTripleDotClicked: () -> Unit,
  statusMenuExpanded: MutableState<Boolean>,
  windowTypeMenuExpanded: MutableState<Boolean>,
) {
  writeStatusMenuExpanded(statusMenuExpanded, false)
  writeWindowTypeMenuExpanded(windowTypeMenuExpanded, false)
  // The toggle event is sent only for an open panel, so pressing the triple dot with the find
  // panel closed emits no FindPanelToggled event.
  if (state.findInBook.open) {
    onEvent(BibleWindowUiEvent.FindPanelToggled(false))
  }
  onTripleDotClicked()
}

/**
 * Opens or closes the window's status menu. Opening first calls dismissChromeMenusExcept with
 * STATUS as the menu to keep; closing only writes false into the state.
 */
private fun setStatusMenuExpanded(
  statusMenuExpanded: MutableState<Boolean>,
  overflowExpanded: Boolean,
  onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
  featuresMenuOpen: Boolean,
  onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
  state: BibleWindowState,
  onEvent: (BibleWindowUiEvent) -> Unit,
  controlButtonsExpanded: MutableState<Boolean>,
  windowTypeMenuExpanded: MutableState<Boolean>,
  expanded: Boolean,
) {
  // A request for the value the menu already has returns here, so a repeated open does not run the
  // dismissal again and a repeated close writes nothing.
  if (readStatusMenuExpanded(statusMenuExpanded) == expanded) {
    return
  }
  if (expanded) {
    dismissChromeMenusExcept(
      overflowExpanded = overflowExpanded,
      onControlOverflowMenuExpandedChanged = onControlOverflowMenuExpandedChanged,
      featuresMenuOpen = featuresMenuOpen,
      onFeaturesMenuExpandedChanged = onFeaturesMenuExpandedChanged,
      state = state,
      onEvent = onEvent,
      controlButtonsExpanded = controlButtonsExpanded,
      statusMenuExpanded = statusMenuExpanded,
      windowTypeMenuExpanded = windowTypeMenuExpanded,
      active = BibleWindowChromeMenu.STATUS,
    )
  }
  writeStatusMenuExpanded(statusMenuExpanded, expanded)
}

/**
 * Same scheme as setStatusMenuExpanded for the window type menu: opening calls
 * dismissChromeMenusExcept with WINDOW_TYPE as the menu to keep, and closing only writes false.
 */
private fun setWindowTypeMenuExpanded(
  windowTypeMenuExpanded: MutableState<Boolean>,
  overflowExpanded: Boolean,
  onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
  featuresMenuOpen: Boolean,
  onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
  state: BibleWindowState,
  onEvent: (BibleWindowUiEvent) -> Unit,
  controlButtonsExpanded: MutableState<Boolean>,
  statusMenuExpanded: MutableState<Boolean>,
  expanded: Boolean,
) {
  // Returning early on an unchanged value keeps a repeated open from dismissing the other menus a
  // second time.
  if (readWindowTypeMenuExpanded(windowTypeMenuExpanded) == expanded) {
    return
  }
  if (expanded) {
    dismissChromeMenusExcept(
      overflowExpanded = overflowExpanded,
      onControlOverflowMenuExpandedChanged = onControlOverflowMenuExpandedChanged,
      featuresMenuOpen = featuresMenuOpen,
      onFeaturesMenuExpandedChanged = onFeaturesMenuExpandedChanged,
      state = state,
      onEvent = onEvent,
      controlButtonsExpanded = controlButtonsExpanded,
      statusMenuExpanded = statusMenuExpanded,
      windowTypeMenuExpanded = windowTypeMenuExpanded,
      active = BibleWindowChromeMenu.WINDOW_TYPE,
    )
  }
  writeWindowTypeMenuExpanded(windowTypeMenuExpanded, expanded)
}

/**
 * These read and write helpers only get or set .value on the state object passed in; because the
 * object is passed rather than its value, lambdas created earlier still see later writes.
 */
private fun readInlineControlButtonIds(inlineControlButtonIds: MutableState<List<String>>): List<String> =
  inlineControlButtonIds.value

internal fun writeInlineControlButtonIds(inlineControlButtonIds: MutableState<List<String>>, value: List<String>) {
  inlineControlButtonIds.value = value
}

private fun readInlineActionModeButtonIds(inlineActionModeButtonIds: MutableState<List<String>>): List<String> =
  inlineActionModeButtonIds.value

internal fun writeInlineActionModeButtonIds(inlineActionModeButtonIds: MutableState<List<String>>, value: List<String>) {
  inlineActionModeButtonIds.value = value
}

private fun readWindowLayoutCoordinates(windowLayoutCoordinates: MutableState<LayoutCoordinates?>): LayoutCoordinates? =
  windowLayoutCoordinates.value

private fun writeWindowLayoutCoordinates(
  windowLayoutCoordinates: MutableState<LayoutCoordinates?>,
  value: LayoutCoordinates?,
) {
  windowLayoutCoordinates.value = value
}

private fun readControlMenuAnchorCenterXPx(controlMenuAnchorCenterXPx: MutableState<Int?>): Int? =
  controlMenuAnchorCenterXPx.value

internal fun writeControlMenuAnchorCenterXPx(controlMenuAnchorCenterXPx: MutableState<Int?>, value: Int?) {
  controlMenuAnchorCenterXPx.value = value
}

private fun readResolvedScrollReference(resolvedScrollReference: MutableState<BibleReference?>): BibleReference? =
  resolvedScrollReference.value

private fun writeResolvedScrollReference(resolvedScrollReference: MutableState<BibleReference?>, value: BibleReference?) {
  resolvedScrollReference.value = value
}

private fun readAutoPositionCancelledByUser(autoPositionCancelledByUser: MutableState<Boolean>): Boolean =
  autoPositionCancelledByUser.value

private fun writeAutoPositionCancelledByUser(autoPositionCancelledByUser: MutableState<Boolean>, value: Boolean) {
  autoPositionCancelledByUser.value = value
}

private fun readLastDiagnosedDriverPosition(lastDiagnosedDriverPosition: MutableState<BibleReference?>): BibleReference? =
  lastDiagnosedDriverPosition.value

private fun writeLastDiagnosedDriverPosition(
  lastDiagnosedDriverPosition: MutableState<BibleReference?>,
  value: BibleReference?,
) {
  lastDiagnosedDriverPosition.value = value
}

private fun readWasWindowSyncFollower(wasWindowSyncFollower: MutableState<Boolean>): Boolean =
  wasWindowSyncFollower.value

private fun writeWasWindowSyncFollower(wasWindowSyncFollower: MutableState<Boolean>, value: Boolean) {
  wasWindowSyncFollower.value = value
}

private fun readFeaturesButtonShownForOverflow(featuresButtonShownForOverflow: MutableState<Boolean>): Boolean =
  featuresButtonShownForOverflow.value

private fun writeFeaturesButtonShownForOverflow(featuresButtonShownForOverflow: MutableState<Boolean>, value: Boolean) {
  featuresButtonShownForOverflow.value = value
}

// Publishes only when the hidden fraction moved noticeably since the last report.
internal fun publishControlPanelHiddenFractionToHub(
  scrollSyncHub: BibleWindowScrollSyncHub?,
  controlPanelHeightPx: MutableState<Int>,
  panelHiddenPx: MutableFloatState,
  lastReportedPanelHiddenFraction: MutableState<Float>,
) {
  // A panel that has not been measured yet has height 0; dividing by it would give an infinite or
  // NaN fraction, so nothing is published until the panel has a size.
  if (readControlPanelHeightPx(controlPanelHeightPx) <= 0) {
    return
  }
  // For 30 px hidden of a 120 px panel the fraction is 0.25; the clamp keeps a hidden amount
  // larger than the height, or below zero, inside 0 to 1.
  val hiddenFraction =
    (readPanelHiddenPx(panelHiddenPx) / readControlPanelHeightPx(controlPanelHeightPx)).coerceIn(0f, 1f)
  // With the 0.001 threshold, a move from 0.2500 to 0.2505 is not published, while 0.2500 to
  // 0.2520 is. The comparison is against the last reported value, so many small steps are
  // published once their sum passes the threshold.
  if (abs(hiddenFraction - readLastReportedPanelHiddenFraction(lastReportedPanelHiddenFraction)) < 0.001f) {
    return
  }
  // The baseline is written even when scrollSyncHub is null, so a null hub still advances the last
  // reported value.
  writeLastReportedPanelHiddenFraction(lastReportedPanelHiddenFraction, hiddenFraction)
  scrollSyncHub?.publishControlPanelHiddenFraction(hiddenFraction)
}

// Returns the part of the scroll delta taken up by moving the control panel.
private fun applyScrollDeltaToControlPanel(
  isBibleWindowMaximized: Boolean,
  actionModeActive: Boolean,
  controlPanelAutoHide: Boolean,
  useSyncedControlPanel: Boolean,
  controlPanelHeightPx: MutableState<Int>,
  panelHiddenPx: MutableFloatState,
  panelMotion: BibleWindowPanelMotion,
  scrollSyncHub: BibleWindowScrollSyncHub?,
  lastReportedPanelHiddenFraction: MutableState<Float>,
  scrollDeltaY: Float,
): Float {
  // The panel can slide by at most its own measured height, which is therefore the upper bound of
  // the hidden amount.
  val panelTravelPx = readControlPanelHeightPx(controlPanelHeightPx).toFloat()
  // A maximized window, action mode, auto-hide turned off or an unmeasured panel consumes nothing
  // and returns 0, leaving the whole delta to the caller.
  if (isBibleWindowMaximized || actionModeActive || !controlPanelAutoHide || panelTravelPx <= 0f) return 0f
  if (scrollDeltaY == 0f) return 0f
  // The hidden amount before the update is kept so the consumed part can be computed once the new
  // amount has been set.
  val previousHiddenPx = readPanelHiddenPx(panelHiddenPx)
  // The delta is subtracted and clamped to 0..height. With a 100 px panel, 20 px hidden and delta
  // -30, the new amount is 50 and -30 is returned, all consumed; with delta -100 the clamp stops
  // at 100, so -80 is returned and -20 is left over. With delta +50 the clamp stops at 0 and 20 is
  // returned. The return value reads panelHiddenPx after setPanelHiddenPx, so these numbers hold
  // when that call stores the clamped value.
  setPanelHiddenPx(
    panelMotion,
    panelHiddenPx,
    (readPanelHiddenPx(panelHiddenPx) - scrollDeltaY).coerceIn(0f, panelTravelPx),
  )
  // Only a window with a synced control panel publishes its hidden fraction; an unsynced window
  // never touches the hub from here.
  if (useSyncedControlPanel) {
    publishControlPanelHiddenFractionToHub(
      scrollSyncHub,
      controlPanelHeightPx,
      panelHiddenPx,
      lastReportedPanelHiddenFraction,
    )
  }
  // The result has the sign of the delta and is the part of it absorbed by the panel; whatever is
  // left of the delta is the caller's to apply.
  return -(readPanelHiddenPx(panelHiddenPx) - previousHiddenPx)
}

/**
 * Same ratio and clamp as the publishing helper, without the threshold or the hub, and 0 while the
 * panel has no height. It is sent together with a committed scroll place.
 */
private fun controlPanelHiddenFraction(
  controlPanelHeightPx: MutableState<Int>,
  panelHiddenPx: MutableFloatState,
): Float {
  if (readControlPanelHeightPx(controlPanelHeightPx) <= 0) {
    return 0f
  }
  return (readPanelHiddenPx(panelHiddenPx) / readControlPanelHeightPx(controlPanelHeightPx)).coerceIn(0f, 1f)
}

private fun readImmediateScrollCommit(immediateScrollCommit: MutableState<(() -> Unit)?>): (() -> Unit)? =
  immediateScrollCommit.value

private fun writeImmediateScrollCommit(immediateScrollCommit: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
  immediateScrollCommit.value = value
}

/**
 * Runs the commit callback that the document layer registered through
 * onRegisterImmediateScrollCommit; until it has registered, the slot is null and calling this does
 * nothing.
 */
internal fun commitCurrentScrollPosition(immediateScrollCommit: MutableState<(() -> Unit)?>) {
  readImmediateScrollCommit(immediateScrollCommit)?.invoke()
}

private fun ignoreReferenceChange(it: BibleReference?) {
}

private fun forwardCurrentReference(
  onCurrentReferenceChanged: (BibleReference?) -> Unit,
  reference: BibleReference?,
  hiddenFraction: Float,
) {
  onCurrentReferenceChanged(reference)
}

private fun ignoreNonNullReferenceChange(it: BibleReference) {
}

/**
 * Emits a DiagnosticLog only when the driver position is non-null and differs from the one last
 * logged, so recompositions with an unchanged position add no log lines. A null position leaves
 * the stored value untouched, so returning to the same position after a null is not logged again.
 */
private fun logDriverPosition(
  driverPositionReference: BibleReference?,
  onEvent: (BibleWindowUiEvent) -> Unit,
  state: BibleWindowState,
  findActiveMatchReference: BibleReference?,
  lastDiagnosedDriverPosition: MutableState<BibleReference?>,
  autoPositionCancelledByUser: MutableState<Boolean>,
  resolvedScrollReference: MutableState<BibleReference?>,
) {
  if (driverPositionReference != null &&
    driverPositionReference != readLastDiagnosedDriverPosition(lastDiagnosedDriverPosition)
  ) {
    writeLastDiagnosedDriverPosition(lastDiagnosedDriverPosition, driverPositionReference)
    onEvent(
      BibleWindowUiEvent.DiagnosticLog(
        "Position driver module=${state.moduleAbbreviation} result=${diagnosticReference(driverPositionReference)} " +
          "cancelledByUser=${readAutoPositionCancelledByUser(autoPositionCancelledByUser)} " +
          "resolvedScroll=${diagnosticReference(readResolvedScrollReference(resolvedScrollReference))} " +
          "stateCurrent=${diagnosticReference(state.currentReference)} " +
          "findMatch=${diagnosticReference(findActiveMatchReference)}",
      ),
    )
  }
}

/**
 * Any user interaction that activates the window also marks automatic positioning as cancelled.
 * The flag is written before the host callback runs, so it is already set if that callback causes
 * a recomposition.
 */
private fun onUserActivatedWindow(
  onActivateBibleWindow: () -> Unit,
  autoPositionCancelledByUser: MutableState<Boolean>,
) {
  writeAutoPositionCancelledByUser(autoPositionCancelledByUser, true)
  onActivateBibleWindow()
}

/**
 * Live scroll places are non-null and are stored and forwarded whatever the window's sync role is.
 */
private fun onLiveReadingReferenceChanged(
  onEvent: (BibleWindowUiEvent) -> Unit,
  resolvedScrollReference: MutableState<BibleReference?>,
  reference: BibleReference,
) {
  writeResolvedScrollReference(resolvedScrollReference, reference)
  onEvent(BibleWindowUiEvent.LiveReadingReferenceChanged(reference))
}

/**
 * A null place clears the stored scroll place but sends no live reading event. The host's current
 * reference is updated only when the window is not a sync follower, so a follower never reports
 * its current reference through this path.
 */
private fun onScrollReferenceChanged(
  onEvent: (BibleWindowUiEvent) -> Unit,
  windowSyncFollower: Boolean,
  onCurrentReferenceChanged: (BibleReference?) -> Unit,
  resolvedScrollReference: MutableState<BibleReference?>,
  reference: BibleReference?,
) {
  writeResolvedScrollReference(resolvedScrollReference, reference)
  if (reference != null) {
    onEvent(BibleWindowUiEvent.LiveReadingReferenceChanged(reference))
  }
  if (!windowSyncFollower) {
    onCurrentReferenceChanged(reference)
  }
}

/**
 * Works like onScrollReferenceChanged, except that a window that is not a follower reports the
 * commit with the panel's hidden fraction, for example 0.25 when 30 of 120 px are hidden, and 0
 * while the panel is unmeasured.
 */
private fun onScrollReferenceCommitted(
  onEvent: (BibleWindowUiEvent) -> Unit,
  windowSyncFollower: Boolean,
  onScrollCommitted: (BibleReference?, Float) -> Unit,
  resolvedScrollReference: MutableState<BibleReference?>,
  controlPanelHeightPx: MutableState<Int>,
  panelHiddenPx: MutableFloatState,
  reference: BibleReference?,
) {
  writeResolvedScrollReference(resolvedScrollReference, reference)
  if (reference != null) {
    onEvent(BibleWindowUiEvent.LiveReadingReferenceChanged(reference))
  }
  if (!windowSyncFollower) {
    onScrollCommitted(reference, controlPanelHiddenFraction(controlPanelHeightPx, panelHiddenPx))
  }
}

/**
 * Commentary scroll activity is forwarded only by a window that is not a sync follower.
 */
private fun onCommentaryScrolled(
  windowSyncFollower: Boolean,
  onCommentaryScrollActivity: (BibleReference) -> Unit,
  reference: BibleReference,
) {
  if (!windowSyncFollower) {
    onCommentaryScrollActivity(reference)
  }
}

/**
 * Registers a callback with the host that commits the current scroll position, and returns a
 * disposal that calls the unregister function the host returned. With a null registrar nothing is
 * registered and disposal does nothing. The callback reads the commit slot when it runs, so a
 * commit registered later by the document layer is still the one used.
 */
private fun DisposableEffectScope.registerBackgroundScrollCommitEffect(
  registerBackgroundScrollCommit: ((() -> Unit) -> () -> Unit)?,
  immediateScrollCommit: MutableState<(() -> Unit)?>,
): DisposableEffectResult {
  val unregister = registerBackgroundScrollCommit?.invoke { commitCurrentScrollPosition(immediateScrollCommit) }
  return onDispose { unregister?.invoke() }
}

// Saves the scroll position when the window leaves composition, unless it only follows another window.
private fun DisposableEffectScope.commitScrollOnDisposeEffect(
  latestIsWindowSyncFollower: State<Boolean>,
  immediateScrollCommit: MutableState<(() -> Unit)?>,
): DisposableEffectResult {
  // The follower flag is read from the State at disposal time rather than captured when the effect
  // starts, so the role the window has when it leaves composition decides whether the position is
  // committed.
  return onDispose {
    if (!latestIsWindowSyncFollower.value) {
      commitCurrentScrollPosition(immediateScrollCommit)
    }
  }
}

/**
 * Stores the window's coordinates each time its global position changes;
 * BibleWindowControlOverlays later passes them on to the control panel.
 */
private fun onWindowPositioned(
  windowLayoutCoordinates: MutableState<LayoutCoordinates?>,
  it: LayoutCoordinates,
) {
  writeWindowLayoutCoordinates(windowLayoutCoordinates, it)
}

private fun onImmediateScrollCommitProvided(
  immediateScrollCommit: MutableState<(() -> Unit)?>,
  commit: () -> Unit,
) {
  writeImmediateScrollCommit(immediateScrollCommit, commit)
}

/**
 * Adds this window's module abbreviation to the word activation before handing it to the host.
 */
private fun onModuleHtmlWordActivated(
  control: BibleWindowControlProps,
  state: BibleWindowState,
  activation: ModuleHtmlWordActivation,
) {
  control.onModuleHtmlWordActivated(activation, state.moduleAbbreviation)
}

private fun onContentWidthControlsAvailabilityChanged(
  contentWidthControlsAvailable: MutableState<Boolean>,
  available: Boolean,
) {
  writeContentWidthControlsAvailable(contentWidthControlsAvailable, available)
}

private fun onActionModeButtonsConfigureClick(
  onActionModeButtonsConfigure: () -> Unit,
  actionModeButtonsExpanded: MutableState<Boolean>,
) {
  writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
  onActionModeButtonsConfigure()
}

// Control panel, action mode buttons, find-in-book panel, status chips and the
// current subheading balloon laid over one Bible window.
@Composable
private fun BoxScope.BibleWindowControlOverlays(
  controlPanelAutoHide: Boolean,
  actionModeActive: Boolean,
  overflowActionModeButtons: List<WindowControlButtonDescriptor>,
  controlPanelPlacement: ControlPanelPlacement,
  onActionModeButtonsConfigure: () -> Unit,
  onActionModeButtonClick: (String) -> Unit,
  onActionModeButtonLongClick: (String) -> Unit,
  density: Density,
  buttonOverflowOpen: Boolean,
  featuresMenuOpen: Boolean,
  featuresButtonShown: Boolean,
  overflowMenuOpen: Boolean,
  menu: BibleWindowControlMenuProps?,
  control: BibleWindowControlProps,
  overflowControlButtons: List<WindowControlButtonDescriptor>,
  contentPadding: PaddingValues,
  onOverflowMenuLayoutReportChanged: (BibleWindowOverflowMenuLayoutReport?) -> Unit,
  controlDragModifier: Modifier,
  state: BibleWindowState,
  windowSyncFollower: Boolean,
  syncFollowReference: BibleReference?,
  driverPositionReference: BibleReference?,
  nativeToCurrentScrollReference: (BibleReference) -> BibleReference,
  alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference,
  onEvent: (BibleWindowUiEvent) -> Unit,
  onModuleClick: () -> Unit,
  moduleQuickSelection: WindowModuleQuickSelectionUiProps?,
  favoriteModuleAbbreviation: String,
  onPositionClick: () -> Unit,
  onPositionLongClick: (() -> Unit)?,
  positionLongPressText: String?,
  positionTipText: String?,
  resolvedControlButtons: List<WindowControlButtonDescriptor>,
  onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
  onControlButtonsConfigure: () -> Unit,
  tripleDotExpanded: Boolean,
  onTripleDotClicked: () -> Unit,
  onControlButtonsVerticalFling: () -> Unit,
  onInlineControlButtonIdsChangedFromHost: (List<String>) -> Unit,
  overflowExpanded: Boolean,
  onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
  onActivateBibleWindow: () -> Unit,
  onControlButtonClick: (String) -> Unit,
  onControlButtonLongClick: (String) -> Unit,
  onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
  actionModeButtons: List<WindowControlButtonDescriptor>,
  onActionModeSubmodeSelected: (BibleActionModeSubmode) -> Unit,
  onActionModeSelectionSummaryClick: () -> Unit,
  onTtsRateDelta: (Float) -> Unit,
  ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps,
  onActionModeExit: () -> Unit,
  resolvedStatusMenuProps: BibleWindowStatusMenuProps,
  resolvedWindowTypeMenuProps: BibleWindowTypeMenuProps,
  onOpenBibleSearch: (String) -> Unit,
  controlPanelHeightPxState: MutableState<Int>,
  panelHiddenPxState: MutableFloatState,
  actionModeButtonsExpandedState: MutableState<Boolean>,
  controlMenuAnchorCenterXPxState: MutableState<Int?>,
  controlButtonsExpandedState: MutableState<Boolean>,
  statusMenuExpandedState: MutableState<Boolean>,
  windowTypeMenuExpandedState: MutableState<Boolean>,
  inlineControlButtonIdsState: MutableState<List<String>>,
  immediateScrollCommitState: MutableState<Boolean>,
  inlineActionModeButtonIdsState: MutableState<List<String>>,
  windowLayoutCoordinatesState: MutableState<LayoutCoordinates?>,
  studyContentScalePercentage: Int,
  studyContentScalePreviewPercentage: Int?,
  onStudyContentScalePreviewChanged: (Int?) -> Unit,
  onStudyContentScaleCommitted: (Int) -> Unit,
) {
  // Property delegates over the states owned by BibleWindow let the lambdas below write straight
  // into them, so, for example, setting controlButtonsExpanded here is seen by BibleWindow's own
  // menu handlers. panelHiddenPx and windowLayoutCoordinates are only read here.
  var controlPanelHeightPx by controlPanelHeightPxState
  val panelHiddenPx by panelHiddenPxState
  var actionModeButtonsExpanded by actionModeButtonsExpandedState
  var controlMenuAnchorCenterXPx by controlMenuAnchorCenterXPxState
  var controlButtonsExpanded by controlButtonsExpandedState
  var statusMenuExpanded by statusMenuExpandedState
  var windowTypeMenuExpanded by windowTypeMenuExpandedState
  var inlineControlButtonIds by inlineControlButtonIdsState
  var immediateScrollCommit by immediateScrollCommitState
  var inlineActionModeButtonIds by inlineActionModeButtonIdsState
  val windowLayoutCoordinates by windowLayoutCoordinatesState

  // The auto-hide flag given to bibleWindowControlPanelElevationScale is on only outside action
  // mode, and the same combined flag goes to the status chips.
  val controlPanelElevationScale =
    bibleWindowControlPanelElevationScale(
      controlPanelAutoHide && !actionModeActive,
      controlPanelHeightPx,
      panelHiddenPx,
    )

  // In action mode the overflow strip holds the action mode buttons that did not fit inline; it is
  // shown only while expanded and when that list is non-empty.
  if (actionModeActive) {
    // stringResource can only be read during composition, so the settings label is resolved here
    // and not inside the click lambda.
    val actionModeButtonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    WindowControlButtonOverlay(
      actionModeButtonsExpanded && overflowActionModeButtons.isNotEmpty(),
      overflowActionModeButtons,
      controlPanelPlacement.alignment,
      {
        // The strip's offset is supplied as a lambda that reads the panel height and hidden
        // amount, so it uses the values current whenever the overlay asks for it.
        IntOffset(
          0,
          controlPanelPlacement.overflowOffsetY(
            controlPanelHeightPx,
            bibleWindowControlPanelHiddenPx(controlPanelAutoHide, controlPanelHeightPx, panelHiddenPx).roundToInt(),
          ),
        )
      },
      { actionModeButtonsExpanded = false },
      onActionModeButtonClick,
      onActionModeButtonLongClick,
      listOf(
        WindowControlStripTrailingAction(
          FenvoVanIcons.reorder,
          actionModeButtonSettingsLabel,
          {
            // The strip is closed before the configuration screen is requested, so it is not left
            // open behind it.
            actionModeButtonsExpanded = false
            onActionModeButtonsConfigure()
          },
        ),
      ),
      actionModeControlStyleColors(),
      controlPanelElevationScale,
    )
  } else {
    // The minimum bar height is windowControlsHeightDp converted to pixels with the current
    // density; 48 dp at density 2.5 would give 120 px. It is combined with the measured height,
    // which is 0 until the panel has been laid out.
    val minControlBarHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
    val resolvedControlPanelHeightPx =
      resolveBibleWindowControlBarHeightPx(controlPanelHeightPx, minControlBarHeightPx)
    // actionModeActive is always false in this branch, so the auto-hide condition reduces to
    // controlPanelAutoHide.
    val overflowHiddenPx =
      bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide && !actionModeActive,
        resolvedControlPanelHeightPx,
        panelHiddenPx,
      ).roundToInt()
    val overflowVerticalOffsetPx =
      controlPanelPlacement.overflowOffsetY(resolvedControlPanelHeightPx, overflowHiddenPx)
    // The button overflow takes precedence over the features menu.
    val menuPresentation =
      when {
        buttonOverflowOpen -> BibleWindowMenuPresentation.BUTTONS_ONLY
        // The features-only menu wins over the combined menu only while the features button is
        // shown; with none of the three flags set there is no presentation.
        featuresMenuOpen && featuresButtonShown -> BibleWindowMenuPresentation.FEATURES_ONLY
        overflowMenuOpen -> BibleWindowMenuPresentation.BUTTONS_AND_FEATURES
        else -> null
      }
    // A layout is reported only when a menu is open and the host has supplied menu props; an open
    // menu without props is treated like no open menu.
    if (menuPresentation != null && menu != null) {
      BibleWindowOverflowMenuLayoutReporter(
        control.windowId,
        overflowControlButtons,
        controlPanelPlacement,
        contentPadding,
        controlMenuAnchorCenterXPx,
        overflowVerticalOffsetPx,
        menu,
        controlPanelElevationScale,
        menuPresentation,
        onOverflowMenuLayoutReportChanged,
      )
    } else {
      // No menu is open: clear any previously reported layout.
      SideEffect { onOverflowMenuLayoutReportChanged(null) }
    }
  }

  // The panel is drawn at index 3, above the document layer and below the status chips at index 4.
  // onSizeChanged stores its height, which in turn feeds the padding, the hidden fractions and,
  // through BibleWindow's SideEffect, the panel motion.
  BibleWindowControlPanel(
    Modifier
      .align(controlPanelPlacement.alignment)
      .offset {
        // Reading the hidden amount inside offset happens during layout, so a scroll that changes
        // it moves the panel without recomposing this overlay. A TOP panel slides up by the hidden
        // pixels and any other placement slides down; 40 px hidden gives y = -40 or +40.
        val hiddenPx =
          bibleWindowControlPanelHiddenPx(controlPanelAutoHide, controlPanelHeightPx, panelHiddenPx).roundToInt()
        IntOffset(0, if (controlPanelPlacement == ControlPanelPlacement.TOP) -hiddenPx else hiddenPx)
      }
      .zIndex(3f)
      .onSizeChanged { controlPanelHeightPx = it.height },
    controlPanelPlacement,
    controlDragModifier,
    state,
    windowSyncFollower,
    syncFollowReference,
    driverPositionReference,
    nativeToCurrentScrollReference,
    alignDriverNativeScrollReference,
    { message -> onEvent(BibleWindowUiEvent.DiagnosticLog(message)) },
    onModuleClick,
    moduleQuickSelection,
    favoriteModuleAbbreviation,
    onPositionClick,
    onPositionLongClick,
    positionLongPressText,
    positionTipText,
    resolvedControlButtons,
    {
      // Configuring the control buttons first closes the local strip and the host's overflow menu.
      controlButtonsExpanded = false
      onControlOverflowMenuExpandedChanged(false)
      onControlButtonsConfigure()
    },
    tripleDotExpanded,
    { expanded ->
      statusMenuExpanded = false
      // Toggling the overflow closes both local menus, but closes the find panel only when
      // opening; closing the overflow leaves an open find panel alone, unlike onTripleDotClick.
      windowTypeMenuExpanded = false
      if (expanded && state.findInBook.open) onEvent(BibleWindowUiEvent.FindPanelToggled(false))
      onTripleDotClicked()
    },
    {
      // A vertical fling on the buttons closes both local menus and any open find panel before the
      // host handles the fling.
      statusMenuExpanded = false
      windowTypeMenuExpanded = false
      if (state.findInBook.open) onEvent(BibleWindowUiEvent.FindPanelToggled(false))
      onControlButtonsVerticalFling()
    },
    { ids ->
      inlineControlButtonIds = ids
      // The inline ids are stored locally before being forwarded; BibleWindow uses them to decide
      // which control buttons fall into the overflow menu.
      onInlineControlButtonIdsChangedFromHost(ids)
    },
    { buttonId ->
      onActivateBibleWindow()
      // A button click first activates the window, then closes the local menus and, only where
      // they are open, the host overflow, the features menu and the find panel, before the host
      // handles the button id.
      controlButtonsExpanded = false
      statusMenuExpanded = false
      windowTypeMenuExpanded = false
      if (overflowExpanded) onControlOverflowMenuExpandedChanged(false)
      if (featuresMenuOpen) onFeaturesMenuExpandedChanged(false)
      if (state.findInBook.open) onEvent(BibleWindowUiEvent.FindPanelToggled(false))
      immediateScrollCommit = true
      onControlButtonClick(buttonId)
    },
    onControlButtonLongClick,
    onControlButtonBoundsInWindowChanged,
    actionModeButtons,
    {
      // As with the control buttons, the action mode strip closes before its configuration is
      // requested.
      actionModeButtonsExpanded = false
      onActionModeButtonsConfigure()
    },
    actionModeButtonsExpanded,
    { expanded -> actionModeButtonsExpanded = expanded && overflowActionModeButtons.isNotEmpty() },
    { ids -> inlineActionModeButtonIds = ids },
    { buttonId ->
      actionModeButtonsExpanded = false
      // The action mode strip is closed before both a click and a long click are forwarded, so it
      // never stays open over the action that follows.
      onActionModeButtonClick(buttonId)
    },
    { buttonId ->
      actionModeButtonsExpanded = false
      onActionModeButtonLongClick(buttonId)
    },
    onActionModeSubmodeSelected,
    onActionModeSelectionSummaryClick,
    onTtsRateDelta,
    ttsPlayLongPressMenu,
    onActionModeExit,
    { value -> onEvent(BibleWindowUiEvent.HighlightColorSelected(value)) },
    { value -> onEvent(BibleWindowUiEvent.UnderlineTypeSelected(value)) },
    { value -> onEvent(BibleWindowUiEvent.UnderlineColorSelected(value)) },
    resolvedStatusMenuProps,
    resolvedWindowTypeMenuProps,
    controlPanelElevationScale,
    windowLayoutCoordinates,
    { anchorCenterXPx -> controlMenuAnchorCenterXPx = anchorCenterXPx },
  )

  // The find panel is never shown in action mode, even while its state says it is open. Searching
  // in modules trims the query, closes the panel and then opens the Bible search with that query.
  if (state.findInBook.open && !actionModeActive) {
    FindInBibleBookPanelOverlay(
      true,
      state.findInBook,
      controlPanelPlacement,
      controlPanelHeightPx,
      panelHiddenPx,
      controlPanelAutoHide,
      onQueryChanged = { query -> onEvent(BibleWindowUiEvent.FindQueryChanged(query)) },
      onOptionToggled = { option: FindInBibleBookOption -> onEvent(BibleWindowUiEvent.FindOptionToggled(option)) },
      onPreviousMatch = { onEvent(BibleWindowUiEvent.FindGoToPrevious) },
      onNextMatch = { onEvent(BibleWindowUiEvent.FindGoToNext) },
      onSearchSubmitted = { query -> onEvent(BibleWindowUiEvent.FindSearchSubmitted(query)) },
      onClose = { onEvent(BibleWindowUiEvent.FindPanelToggled(false)) },
      onSearchInModules = {
        val query = state.findInBook.query.trim()
        onEvent(BibleWindowUiEvent.FindPanelToggled(false))
        onOpenBibleSearch(query)
      },
      searchInModulesIcon = FenvoVanIcons.search,
      searchInModulesContentDescription = stringResource(Res.string.workspace_menu_bible_search),
    )
  }

  // The status chips sit above the panel and use the same auto-hide condition as the elevation, so
  // in action mode they are positioned as if the panel never hides.
  WorkspaceStatusChipsOverlay(
    controlPanelPlacement,
    controlPanelHeightPx,
    Modifier.zIndex(4f),
    panelHiddenPx,
    controlPanelAutoHide && !actionModeActive,
  )

  // The subheading balloon exists only while the state holds content for it; dismissing it and
  // following a footnote link both become window events.
  state.currentSubheadingBalloon?.let { balloonContent ->
    CurrentSubheadingBalloon(
      balloonContent,
      studyContentScalePercentage,
      studyContentScalePreviewPercentage,
      control.pinchChangesContentScale,
      onStudyContentScalePreviewChanged,
      onStudyContentScaleCommitted,
      controlPanelPlacement,
      controlPanelHeightPx,
      panelHiddenPx,
      controlPanelAutoHide,
      { onEvent(BibleWindowUiEvent.DismissCurrentSubheading) },
      { reference -> onEvent(BibleWindowUiEvent.FootnoteBibleHyperlinkActivated(reference)) },
    )
  }
}

/**
 * One Bible window: the scrolling chapter text with the control panel (module button, position
 * button, control buttons) and its menus, find panel, status chips and subheading balloon laid over
 * it. While the module or book is not available, an error pane takes the place of the text.
 */
@Composable
internal fun BibleWindow(
    state: BibleWindowState,
    control: BibleWindowControlProps,
    statusMenuProps: BibleWindowStatusMenuProps,
    windowTypeMenuProps: BibleWindowTypeMenuProps,
    onEvent: (BibleWindowUiEvent) -> Unit,
    modifier: Modifier = Modifier,
    sync: BibleWindowSyncProps = BibleWindowSyncProps(),
    featuresButtonShown: Boolean = false,
    controlDragModifier: Modifier = Modifier,
    contentHorizontalMargin: Dp = 0.dp,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps? = null,
    footnoteBalloonBackEnabled: Boolean = false,
    onFootnoteBalloonBack: () -> Unit = {},
    onFootnoteViewerDismissedWithoutBack: () -> Unit = {},
    edgeToEdgeHost: Boolean = false,
    onActivateBibleWindow: () -> Unit = {},
    onCurrentReferenceChanged: (BibleReference?) -> Unit = {},
    onScrollCommitted: (BibleReference?, Float) -> Unit = { _, _ -> },
    onCommentaryScrollActivity: (BibleReference) -> Unit = {},
    registerBackgroundScrollCommit: ((() -> Unit) -> () -> Unit)? = null,
) {
    val density = LocalDensity.current
    val scrollSyncHub = LocalBibleWindowScrollSyncHub.current
    // Keyed on the window id, so a different window id gets a fresh scroll controller instead of
    // reusing the previous one.
    val scrollController = remember(control.windowId) { BibleScrollController() }
    // The motion and callback holders are remembered without keys and keep their identity; the
    // SideEffects below update their contents after each composition.
    val panelMotion = remember { BibleWindowPanelMotion() }
    val scrollPanelCallbacks = remember { BibleWindowScrollPanelCallbacks() }
    val scrollReferenceCallbacks = remember { BibleWindowScrollReferenceCallbacks() }
    val actionModeActive = state.actionMode.active
    val placement = control.controlPanelPlacement

    // Height of the measured control panel in pixels, 0 until the first size report.
    val controlPanelHeightPx = remember { mutableStateOf(0) }
    // How many pixels of the panel are currently slid out of view, between 0 and the panel height
    // once clamped.
    val panelHiddenPx = remember { mutableFloatStateOf(0f) }
    // Starts at 0, so the first publish needs a fraction of at least 0.001.
    val lastReportedPanelHiddenFraction = remember { mutableStateOf(0f) }
    val actionModeButtonsExpanded = remember { mutableStateOf(false) }
    // Horizontal centre of the menu anchor reported by the control panel, null until the panel
    // reports one.
    val controlMenuAnchorCenterXPx = remember { mutableStateOf<Int?>(null) }
    val controlButtonsExpanded = remember { mutableStateOf(false) }
    val statusMenuExpanded = remember { mutableStateOf(false) }
    val windowTypeMenuExpanded = remember { mutableStateOf(false) }
    val inlineControlButtonIds = remember { mutableStateOf(emptyList<String>()) }
    val inlineActionModeButtonIds = remember { mutableStateOf(emptyList<String>()) }
    val controlButtonPressed = remember { mutableStateOf(false) }
    val windowLayoutCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Holds the commit callback from the document layer; null until the layer registers one, in
    // which case commits do nothing.
    val immediateScrollCommit = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The latest scroll place reported by the document layer; it is cleared whenever a new
    // navigation request arrives.
    val resolvedScrollReference = remember { mutableStateOf<BibleReference?>(null) }
    // Set by any user activation of the window; in the shown code nothing resets it to false.
    val autoPositionCancelledByUser = remember { mutableStateOf(false) }
    // Last driver position written to the diagnostic log, kept so unchanged positions are not
    // logged again.
    val lastDiagnosedDriverPosition = remember { mutableStateOf<BibleReference?>(null) }

    // The panel motion follows the measured panel, so the text insets move with it.
    SideEffect {
        panelMotion.panelHeightPx = controlPanelHeightPx.value
        // In action mode the panel motion is told auto-hide is off, matching the content padding,
        // which then reserves the panel height.
        panelMotion.autoHide = control.controlPanelAutoHide && !actionModeActive
        panelMotion.placement = placement
    }
    // A follower with a synced panel hides its panel as far as the driver's.
    LaunchedEffect(sync.windowSyncFollower, sync.useSyncedControlPanel, sync.syncFollowControlPanelHiddenFraction) {
        // Keyed on the follower flag, the synced-panel flag and the fraction, not on the panel
        // height. A fraction of 0.4 on a 150 px panel hides 60 px, a fraction of 1.3 is clamped to
        // 1 and hides all 150 px, and an unmeasured panel hides 0 px until one of the keys
        // changes.
        val fraction = sync.syncFollowControlPanelHiddenFraction
        if (sync.windowSyncFollower && sync.useSyncedControlPanel && fraction != null) {
            setPanelHiddenPx(panelMotion, panelHiddenPx, fraction.coerceIn(0f, 1f) * controlPanelHeightPx.value)
        }
    }

    // The scroll layer reports through these slots; they are pointed at the current values here.
    SideEffect {
        // The lambdas are reassigned after every composition so that they capture the current
        // control, sync and onEvent values while the holder objects given to the document layer
        // stay the same.
        scrollPanelCallbacks.applyScrollDelta = { delta ->
            applyScrollDeltaToControlPanel(
                control.isBibleWindowMaximized,
                actionModeActive,
                control.controlPanelAutoHide,
                sync.useSyncedControlPanel,
                controlPanelHeightPx,
                panelHiddenPx,
                panelMotion,
                scrollSyncHub,
                lastReportedPanelHiddenFraction,
                delta,
            )
        }
        // The start of a scroll counts as the user activating the window, which also cancels
        // automatic positioning.
        scrollPanelCallbacks.onScrollStarted = { onUserActivatedWindow(onActivateBibleWindow, autoPositionCancelledByUser) }
        scrollReferenceCallbacks.onLiveScrollReference = { reference ->
            onLiveReadingReferenceChanged(onEvent, resolvedScrollReference, reference)
        }
        // The follower flag is read from sync at the time of the last composition, so a role
        // change takes effect once the window has recomposed.
        scrollReferenceCallbacks.onCurrentReferenceChanged = { reference ->
            onScrollReferenceChanged(onEvent, sync.windowSyncFollower, onCurrentReferenceChanged, resolvedScrollReference, reference)
        }
        scrollReferenceCallbacks.onScrollCommitted = { reference ->
            onScrollReferenceCommitted(
                onEvent,
                sync.windowSyncFollower,
                onScrollCommitted,
                resolvedScrollReference,
                controlPanelHeightPx,
                panelHiddenPx,
                reference,
            )
        }
        scrollReferenceCallbacks.onCommentaryScrollActivity = { reference ->
            onCommentaryScrolled(sync.windowSyncFollower, onCommentaryScrollActivity, reference)
        }
    }

    // Keeps the latest follower flag readable from the disposal callback, which would otherwise
    // see only the value from when it was created.
    val latestIsWindowSyncFollower = rememberUpdatedState(sync.windowSyncFollower)
    // Keyed on the registrar: when the host passes a different one, the old registration is
    // removed through its unregister function before the new one is made.
    DisposableEffect(registerBackgroundScrollCommit) {
        registerBackgroundScrollCommitEffect(registerBackgroundScrollCommit, immediateScrollCommit)
    }
    // Keyed on Unit, so the effect runs once and its disposal fires only when the window leaves
    // composition, committing the scroll position unless the window is a follower at that moment.
    DisposableEffect(Unit) {
        commitScrollOnDisposeEffect(latestIsWindowSyncFollower, immediateScrollCommit)
    }

    // The last scroll place belongs to the text before a new navigation.
    LaunchedEffect(sync.navigationRequestId) {
        // Also runs on first composition; after that, each new request id drops the stored scroll
        // place so the next report comes from the newly navigated text.
        writeResolvedScrollReference(resolvedScrollReference, null)
    }
    // getOrNull turns an index outside the match list, such as an index of 2 with two matches,
    // into no match. A match at chapter 5, verse 3 becomes a reference in the book of the current
    // reference, so matches are always taken to be in that book.
    val findActiveMatchReference =
        state.findInBook.matches.getOrNull(state.findInBook.activeMatchIndex)?.let { match ->
            BibleReference(state.currentReference.bookNumber, match.chapterNumber, match.verseNumber)
        }
    // A window that is not a follower shows its own place on the position button.
    val driverPositionReference =
        if (sync.windowSyncFollower) {
            null
        } else {
            // The resolver combines the state's current reference, the stored scroll place and the
            // active find match; the cancellation flag it receives is also true whenever a scroll
            // place has been stored since the last navigation.
            BibleWindowPositionReferenceResolver.resolveDriverPosition(
                stateCurrentReference = state.currentReference,
                // A scroll place reported since the last navigation is where the user moved the
                // text, also when the wheel moved it.
                autoPositionCancelledByUser = autoPositionCancelledByUser.value || resolvedScrollReference.value != null,
                resolvedScrollReference = resolvedScrollReference.value,
                findActiveMatchReference = findActiveMatchReference,
            )
        }
    // Logging runs as a SideEffect, so it happens only for compositions that were applied and sees
    // the driver position that was actually shown.
    SideEffect {
        logDriverPosition(
            driverPositionReference,
            onEvent,
            state,
            findActiveMatchReference,
            lastDiagnosedDriverPosition,
            autoPositionCancelledByUser,
            resolvedScrollReference,
        )
    }

    // Without auto-hide the text starts below (or ends above) the panel.
    val controlPanelPadding =
        if (!control.controlPanelAutoHide || actionModeActive) {
            // The padding is the measured panel height in dp, for example 168 px at density 2
            // gives 84 dp; before measurement it is 0 dp.
            with(density) { controlPanelHeightPx.value.toDp() }
        } else {
            // With auto-hide outside action mode the panel overlays the text and slides away, so
            // no space is reserved for it.
            0.dp
        }
    val contentPadding = buildBibleWindowContentPadding(placement, controlPanelPadding, contentHorizontalMargin)
    // Buttons whose ids the panel reported as inline are removed and the extra overflow buttons
    // are appended; with buttons A, B, C and inline ids A and B the overflow is C followed by the
    // extras.
    val overflowControlButtons =
        control.controlButtons.filter { it.id !in inlineControlButtonIds.value } + control.overflowExtraButtons
    // The action mode overflow is only what did not fit inline; no extra buttons are appended to
    // it.
    val overflowActionModeButtons =
        control.actionModeButtons.filter { it.id !in inlineActionModeButtonIds.value }
    // The status menu's expanded flag comes from local state. Its change handler first updates
    // that state, dismissing other menus when opening, and then calls the host's own handler,
    // which is called even when the local value did not change.
    val resolvedStatusMenuProps =
        statusMenuProps.copy(
            expanded = statusMenuExpanded.value,
            onExpandedChange = { expanded ->
                setStatusMenuExpanded(
                    statusMenuExpanded,
                    control.overflowMenuOpen,
                    control.onControlOverflowMenuExpandedChanged,
                    control.featuresMenuOpen,
                    control.onFeaturesMenuExpandedChanged,
                    state,
                    onEvent,
                    controlButtonsExpanded,
                    windowTypeMenuExpanded,
                    expanded,
                )
                statusMenuProps.onExpandedChange(expanded)
            },
        )
    // Same arrangement for the window type menu: local state is updated first, then the host's
    // handler is called.
    val resolvedWindowTypeMenuProps =
        windowTypeMenuProps.copy(
            expanded = windowTypeMenuExpanded.value,
            onExpandedChange = { expanded ->
                setWindowTypeMenuExpanded(
                    windowTypeMenuExpanded,
                    control.overflowMenuOpen,
                    control.onControlOverflowMenuExpandedChanged,
                    control.featuresMenuOpen,
                    control.onFeaturesMenuExpandedChanged,
                    state,
                    onEvent,
                    controlButtonsExpanded,
                    statusMenuExpanded,
                    expanded,
                )
                windowTypeMenuProps.onExpandedChange(expanded)
            },
        )

    // The box holds the document layer and every overlay, and its global coordinates are stored
    // for the control panel.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { onWindowPositioned(windowLayoutCoordinates, it) },
    ) {
        val error = state.error
        // While the state carries an error, the error pane takes the place of the document layer;
        // the overlays below are still composed on top of it.
        if (error != null) {
            ErrorPane(error)
        } else {
            // The document layer receives the callback holders, the content padding and the panel
            // motion, and registers its scroll commit through onRegisterImmediateScrollCommit. The
            // word activation mode is derived from the tap action and the ancillary lookup
            // setting.
            BibleWindowDocumentLayer(
                state = state,
                scrollController = scrollController,
                contentPadding = contentPadding,
                panelMotion = panelMotion,
                autoPositionCancelledByUser = autoPositionCancelledByUser.value,
                syncFollowReference = sync.syncFollowReference,
                syncFollowTick = sync.syncFollowTick,
                navigationRequestId = sync.navigationRequestId,
                navigationReference = sync.navigationReference,
                navigationSmoothScroll = sync.navigationSmoothScroll,
                windowSyncDriver = sync.windowSyncDriver,
                windowSyncFollower = sync.windowSyncFollower,
                highlightWordsOfJesus = control.highlightWordsOfJesus,
                workspaceActiveForChapterLoading = control.workspaceActiveForChapterLoading,
                contentScalePercentage = control.contentScalePercentage,
                contentScalePreviewPercentage = control.contentScalePreviewPercentage,
                onWorkspaceContentScalePreviewChanged = control.onWorkspaceContentScalePreviewChanged,
                onWorkspaceContentScaleCommitted = control.onWorkspaceContentScaleCommitted,
                studyContentScalePercentage = control.studyContentScalePercentage,
                studyContentScalePreviewPercentage = control.studyContentScalePreviewPercentage,
                onStudyContentScalePreviewChanged = control.onStudyContentScalePreviewChanged,
                onStudyContentScaleCommitted = control.onStudyContentScaleCommitted,
                moduleHtmlFontsBaseUrl = control.moduleHtmlFontsBaseUrl,
                recognizeGestures = control.recognizeGestures,
                longTouchStartsSelection = control.longTouchStartsSelection,
                pinchChangesContentScale = control.pinchChangesContentScale,
                onHorizontalSwipe = control.onHorizontalSwipe,
                windowId = control.windowId,
                moduleLanguage = control.moduleLanguage,
                recognizeBibleReferences = control.recognizeBibleReferences,
                scrollPanelCallbacks = scrollPanelCallbacks,
                scrollReferenceCallbacks = scrollReferenceCallbacks,
                onEvent = onEvent,
                actionModeButtons = control.actionModeButtons,
                onRegisterImmediateScrollCommit = { commit -> onImmediateScrollCommitProvided(immediateScrollCommit, commit) },
                currentToNativeScrollReference = control.currentToNativeScrollReference,
                nativeToCurrentScrollReference = control.nativeToCurrentScrollReference,
                alignDriverNativeScrollReference = control.alignDriverNativeScrollReference,
                smoothScrollDurationMs = control.smoothScrollDurationMs,
                screenQuartersTapActions = control.screenQuartersTapActions,
                bibleWindowTapAction = control.bibleWindowTapAction,
                scrollByTapOffWhenStrongNumbersShown = control.scrollByTapOffWhenStrongNumbersShown,
                bibleWordActions = control.bibleWordActions,
                moduleHtmlArticleBalloon = moduleHtmlArticleBalloon,
                showControlButtonsUnderBalloon = control.showControlButtonsUnderBalloon,
                wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                    control.bibleWindowTapAction,
                    control.lookupTappedAncillaryWindowWords,
                ),
                onWordActivated = { activation -> onModuleHtmlWordActivated(control, state, activation) },
                footnoteBalloonBackEnabled = footnoteBalloonBackEnabled,
                onFootnoteBalloonBack = onFootnoteBalloonBack,
                onFootnoteViewerDismissedWithoutBack = onFootnoteViewerDismissedWithoutBack,
                edgeToEdgeHost = edgeToEdgeHost,
                readingPlanItem = control.readingPlanItem,
                readingPlaces = control.readingPlaces,
                readingPlanTrackingApplicable = control.readingPlanTrackingApplicable,
                autoSelectNextReadingPlanItem = control.autoSelectNextReadingPlanItem,
                onReadingPlanItemAutoCompleted = control.onReadingPlanItemAutoCompleted,
                onReadingPlanAutoSelectNextRequested = control.onReadingPlanAutoSelectNextRequested,
            )
        }

        // Both the triple-dot expanded flag and the overflow flag come from
        // control.overflowMenuOpen. Activation is wrapped so that it also cancels automatic
        // positioning, and control button clicks are routed through onControlButtonClicked
        // together with the local menu states and the scroll commit slot.
        BibleWindowControlOverlays(
            controlPanelAutoHide = control.controlPanelAutoHide,
            actionModeActive = actionModeActive,
            overflowActionModeButtons = overflowActionModeButtons,
            controlPanelPlacement = placement,
            onActionModeButtonsConfigure = control.onActionModeButtonsConfigure,
            onActionModeButtonClick = control.onActionModeButtonClick,
            onActionModeButtonLongClick = control.onActionModeButtonLongClick,
            density = density,
            buttonOverflowOpen = control.buttonOverflowOpen,
            featuresMenuOpen = control.featuresMenuOpen,
            featuresButtonShown = featuresButtonShown,
            overflowMenuOpen = control.overflowMenuOpen,
            menu = control.menu,
            control = control,
            overflowControlButtons = overflowControlButtons,
            contentPadding = contentPadding,
            onOverflowMenuLayoutReportChanged = control.onOverflowMenuLayoutReportChanged,
            controlDragModifier = controlDragModifier,
            state = state,
            windowSyncFollower = sync.windowSyncFollower,
            syncFollowReference = sync.syncFollowReference,
            driverPositionReference = driverPositionReference,
            nativeToCurrentScrollReference = control.nativeToCurrentScrollReference,
            alignDriverNativeScrollReference = control.alignDriverNativeScrollReference,
            onEvent = onEvent,
            onModuleClick = control.onModuleClick,
            moduleQuickSelection = control.moduleQuickSelection,
            favoriteModuleAbbreviation = control.favoriteModuleAbbreviation,
            onPositionClick = control.onPositionClick,
            onPositionLongClick = control.onPositionLongClick,
            positionLongPressText = control.positionLongPressText,
            positionTipText = control.positionTipText,
            resolvedControlButtons = control.controlButtons,
            onControlOverflowMenuExpandedChanged = control.onControlOverflowMenuExpandedChanged,
            onControlButtonsConfigure = control.onControlButtonsConfigure,
            tripleDotExpanded = control.overflowMenuOpen,
            onTripleDotClicked = control.onTripleDotClicked,
            onControlButtonsVerticalFling = control.onControlButtonsVerticalFling,
            onInlineControlButtonIdsChangedFromHost = control.onInlineControlButtonIdsChanged,
            overflowExpanded = control.overflowMenuOpen,
            onFeaturesMenuExpandedChanged = control.onFeaturesMenuExpandedChanged,
            onActivateBibleWindow = { onUserActivatedWindow(onActivateBibleWindow, autoPositionCancelledByUser) },
            onControlButtonClick = { buttonId ->
                onControlButtonClicked(
                    control.featuresMenuOpen,
                    control.onFeaturesMenuExpandedChanged,
                    onEvent,
                    onActivateBibleWindow,
                    control.onControlButtonClick,
                    control.overflowMenuOpen,
                    control.onControlOverflowMenuExpandedChanged,
                    state,
                    controlButtonsExpanded,
                    statusMenuExpanded,
                    windowTypeMenuExpanded,
                    immediateScrollCommit,
                    buttonId,
                )
            },
            onControlButtonLongClick = control.onControlButtonLongClick,
            onControlButtonBoundsInWindowChanged = control.onControlButtonBoundsInWindowChanged,
            actionModeButtons = control.actionModeButtons,
            onActionModeSubmodeSelected = control.onActionModeSubmodeSelected,
            onActionModeSelectionSummaryClick = control.onActionModeSelectionSummaryClick,
            onTtsRateDelta = control.onTtsRateDelta,
            ttsPlayLongPressMenu = control.ttsPlayLongPressMenu,
            onActionModeExit = control.onActionModeExit,
            resolvedStatusMenuProps = resolvedStatusMenuProps,
            resolvedWindowTypeMenuProps = resolvedWindowTypeMenuProps,
            onOpenBibleSearch = control.onOpenBibleSearch,
            controlPanelHeightPxState = controlPanelHeightPx,
            panelHiddenPxState = panelHiddenPx,
            actionModeButtonsExpandedState = actionModeButtonsExpanded,
            controlMenuAnchorCenterXPxState = controlMenuAnchorCenterXPx,
            controlButtonsExpandedState = controlButtonsExpanded,
            statusMenuExpandedState = statusMenuExpanded,
            windowTypeMenuExpandedState = windowTypeMenuExpanded,
            inlineControlButtonIdsState = inlineControlButtonIds,
            immediateScrollCommitState = controlButtonPressed,
            inlineActionModeButtonIdsState = inlineActionModeButtonIds,
            windowLayoutCoordinatesState = windowLayoutCoordinates,
            studyContentScalePercentage = control.studyContentScalePercentage,
            studyContentScalePreviewPercentage = control.studyContentScalePreviewPercentage,
            onStudyContentScalePreviewChanged = control.onStudyContentScalePreviewChanged,
            onStudyContentScaleCommitted = control.onStudyContentScaleCommitted,
        )
    }
}
