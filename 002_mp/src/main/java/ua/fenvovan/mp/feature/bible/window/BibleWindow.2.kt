package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

private fun onTripleDotClick(
  state: BibleWindowState,
  onEvent: (BibleWindowUiEvent) -> Unit,
  onTripleDotClicked: () -> Unit,
  statusMenuExpanded: MutableState<Boolean>,
  windowTypeMenuExpanded: MutableState<Boolean>,
) {
  // Both menus and the find panel are closed before the click is handed on.
  writeStatusMenuExpanded(statusMenuExpanded, false)
  writeWindowTypeMenuExpanded(windowTypeMenuExpanded, false)
  // The toggle event is sent only when the panel is open, so no redundant event reaches the
  // handler.
  if (state.findInBook.open) {
    onEvent(BibleWindowUiEvent.FindPanelToggled(false))
  }
  onTripleDotClicked()
}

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
  // Repeating the current value does nothing, so other menus are only dismissed on a real change
  // to open.
  if (readStatusMenuExpanded(statusMenuExpanded) == expanded) {
    return
  }
  // Opening closes every other chrome menu first, so only one is open at a time. Closing leaves
  // the others alone.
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
      chromeMenu = BibleWindowChromeMenu.STATUS,
    )
  }
  // The write comes after the dismissal, so the requested value is what remains.
  writeStatusMenuExpanded(statusMenuExpanded, expanded)
}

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
  // This works the same way as the status menu: an unchanged value does nothing, and opening first
  // dismisses the other chrome menus.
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
      chromeMenu = BibleWindowChromeMenu.WINDOW_TYPE,
    )
  }
  writeWindowTypeMenuExpanded(windowTypeMenuExpanded, expanded)
}

private fun readInlineControlButtonIds(inlineControlButtonIds: MutableState<List<String>>): List<String> =
  inlineControlButtonIds.value

private fun writeInlineControlButtonIds(inlineControlButtonIds: MutableState<List<String>>, value: List<String>) {
  inlineControlButtonIds.value = value
}

private fun readInlineActionModeButtonIds(inlineActionModeButtonIds: MutableState<List<String>>): List<String> =
  inlineActionModeButtonIds.value

private fun writeInlineActionModeButtonIds(inlineActionModeButtonIds: MutableState<List<String>>, value: List<String>) {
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

private fun writeControlMenuAnchorCenterXPx(controlMenuAnchorCenterXPx: MutableState<Int?>, value: Int?) {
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
  // This avoids dividing by zero before the panel has a measured height. Nothing is published or
  // recorded until then.
  if (readControlPanelHeightPx(controlPanelHeightPx) <= 0) {
    return
  }
  // For example, 30 hidden pixels of a 120 pixel panel gives 0.25. The coercion keeps the fraction
  // in [0, 1].
  val hiddenFraction =
    (readPanelHiddenPx(panelHiddenPx) / readControlPanelHeightPx(controlPanelHeightPx)).coerceIn(0f, 1f)
  // The baseline moves only when a value is published. Many small steps therefore still add up and
  // are sent once they total 0.001 or more.
  if (abs(hiddenFraction - readLastReportedPanelHiddenFraction(lastReportedPanelHiddenFraction)) < 0.001f) {
    return
  }
  // The new fraction is recorded before publishing, so the hub is not called again with the same
  // value.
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
  // A zero or negative height means the panel has not been measured yet. Such a panel consumes no
  // scroll, so the content gets the whole delta.
  val panelTravelPx = readControlPanelHeightPx(controlPanelHeightPx).toFloat()
  if (isBibleWindowMaximized || actionModeActive || !controlPanelAutoHide || panelTravelPx <= 0f) return 0f
  if (scrollDeltaY == 0f) return 0f
  // The value is captured before the move so the consumed part can be measured after clamping.
  val previousHiddenPx = readPanelHiddenPx(panelHiddenPx)
  // Hidden pixels move opposite to the delta and are clamped to [0, panel height], so the panel
  // never hides past its own height or shows more than fully.
  setPanelHiddenPx(
    panelMotion,
    panelHiddenPx,
    (readPanelHiddenPx(panelHiddenPx) - scrollDeltaY).coerceIn(0f, panelTravelPx),
  )
  if (useSyncedControlPanel) {
    publishControlPanelHiddenFractionToHub(
      scrollSyncHub,
      controlPanelHeightPx,
      panelHiddenPx,
      lastReportedPanelHiddenFraction,
    )
  }
  // The consumed amount is the change after clamping, not the raw delta. For example, with height
  // 120, hidden 100 and delta -50, the target of 150 clamps to 120, so -20 is returned and the
  // caller keeps -30 for the content.
  return -(readPanelHiddenPx(panelHiddenPx) - previousHiddenPx)
}

private fun controlPanelHiddenFraction(
  controlPanelHeightPx: MutableState<Int>,
  panelHiddenPx: MutableFloatState,
): Float {
  // An unmeasured panel reports 0, which is treated as fully shown.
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

internal fun commitCurrentScrollPosition(immediateScrollCommit: MutableState<(() -> Unit)?>) {
  // This does nothing until a commit function has been provided.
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

private fun logDriverPosition(
  driverPositionReference: BibleReference?,
  onEvent: (BibleWindowUiEvent) -> Unit,
  state: BibleWindowState,
  findActiveMatchReference: BibleReference?,
  lastDiagnosedDriverPosition: MutableState<BibleReference?>,
  autoPositionCancelledByUser: MutableState<Boolean>,
  resolvedScrollReference: MutableState<BibleReference?>,
) {
  // A position is logged once per distinct non-null reference. A null does not reset the last
  // value, so returning to the same reference is not logged again.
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

private fun onUserActivatedWindow(
  onActivateBibleWindow: () -> Unit,
  autoPositionCancelledByUser: MutableState<Boolean>,
) {
  // The flag is set before the callback, so it is already true while onActivateBibleWindow runs.
  writeAutoPositionCancelledByUser(autoPositionCancelledByUser, true)
  onActivateBibleWindow()
}

private fun onLiveReadingReferenceChanged(
  onEvent: (BibleWindowUiEvent) -> Unit,
  resolvedScrollReference: MutableState<BibleReference?>,
  reference: BibleReference,
) {
  writeResolvedScrollReference(resolvedScrollReference, reference)
  onEvent(BibleWindowUiEvent.LiveReadingReferenceChanged(reference))
}

private fun onScrollReferenceChanged(
  onEvent: (BibleWindowUiEvent) -> Unit,
  windowSyncFollower: Boolean,
  onCurrentReferenceChanged: (BibleReference?) -> Unit,
  resolvedScrollReference: MutableState<BibleReference?>,
  reference: BibleReference?,
) {
  // The resolved reference is stored even when null and even when this window is a sync follower.
  writeResolvedScrollReference(resolvedScrollReference, reference)
  if (reference != null) {
    onEvent(BibleWindowUiEvent.LiveReadingReferenceChanged(reference))
  }
  // When this window is a sync follower, the change is not passed on as its current reference.
  if (!windowSyncFollower) {
    onCurrentReferenceChanged(reference)
  }
}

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
  // A null reference still clears the resolved value but sends no live reading event.
  if (reference != null) {
    onEvent(BibleWindowUiEvent.LiveReadingReferenceChanged(reference))
  }
  // A sync follower never commits its own scroll position.
  if (!windowSyncFollower) {
    // A commit carries the panel's current hidden fraction along with the reference.
    onScrollCommitted(reference, controlPanelHiddenFraction(controlPanelHeightPx, panelHiddenPx))
  }
}

private fun onCommentaryScrolled(
  windowSyncFollower: Boolean,
  onCommentaryScrollActivity: (BibleReference) -> Unit,
  reference: BibleReference,
) {
  // Commentary scroll activity is reported only when this window is not a sync follower.
  if (!windowSyncFollower) {
    onCommentaryScrollActivity(reference)
  }
}

private fun DisposableEffectScope.registerBackgroundScrollCommitEffect(
  registerBackgroundScrollCommit: ((() -> Unit) -> () -> Unit)?,
  immediateScrollCommit: MutableState<(() -> Unit)?>,
): DisposableEffectResult {
  // The lambda reads immediateScrollCommit when it runs, so a commit function provided later is
  // still used. With no registrar, nothing is registered.
  val unregister = registerBackgroundScrollCommit?.invoke { commitCurrentScrollPosition(immediateScrollCommit) }
  // Registration is removed when the effect leaves, so a disposed window's commit is not called.
  return onDispose { unregister?.invoke() }
}

// Saves the scroll position when the window leaves composition, unless it only follows another window.
private fun DisposableEffectScope.commitScrollOnDisposeEffect(
  latestIsWindowSyncFollower: State<Boolean>,
  immediateScrollCommit: MutableState<(() -> Unit)?>,
): DisposableEffectResult {
  return onDispose {
    // Follower status is read at dispose time, so the latest value decides.
    if (!latestIsWindowSyncFollower.value) {
      commitCurrentScrollPosition(immediateScrollCommit)
    }
  }
}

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
  // The button row is collapsed before the configuration opens.
  writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
  onActionModeButtonsConfigure()
}
