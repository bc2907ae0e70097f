package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButton
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.control.WorkspaceStatusChipsOverlay
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.actionModeControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps
import ua.fenvovan.mp.feature.subheading.CurrentSubheadingBalloon
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_bible_search

/**
 * Selects what the reported overflow menu contains: only the overflow control buttons, only the
 * features list, or both.
 */
internal enum class BibleWindowMenuPresentation {
  BUTTONS_ONLY,
  FEATURES_ONLY,
  BUTTONS_AND_FEATURES,
}

// Control panel, action mode buttons, find-in-book panel, status chips and the
// current subheading balloon laid over one Bible window.
@Composable
private fun BoxScope.BibleWindowControlOverlays(
  controlPanelAutoHide: Boolean,
  actionModeActive: Boolean,
  overflowActionModeButtons: List<WindowControlButton>,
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
  overflowControlButtons: List<WindowControlButton>,
  contentPadding: PaddingValues,
  onOverflowMenuLayoutReportChanged: (BibleWindowOverflowMenuLayoutReport?) -> Unit,
  controlDragModifier: Modifier,
  state: BibleWindowState,
  windowSyncFollower: Boolean,
  syncFollowReference: BibleReference?,
  driverPositionReference: BibleReference?,
  nativeToCurrentScrollReference: (BibleReference) -> BibleReference,
  alignDriverNativeScrollReference: (BibleReference, BibleReference, BibleReference) -> BibleReference,
  onEvent: (BibleWindowUiEvent) -> Unit,
  onModuleClick: () -> Unit,
  moduleQuickSelection: WindowModuleQuickSelectionUiProps,
  favoriteModuleAbbreviation: String?,
  onPositionClick: () -> Unit,
  onPositionLongClick: () -> Unit,
  positionLongPressText: String?,
  positionTipText: String?,
  resolvedControlButtons: List<WindowControlButton>,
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
  actionModeButtons: List<WindowControlButton>,
  onActionModeSubmodeSelected: (String) -> Unit,
  onActionModeSelectionSummaryClick: () -> Unit,
  onTtsRateDelta: (Int) -> Unit,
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
  // These delegates write through to state owned by the caller, so every assignment here is
  // visible outside this composable.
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

  // Auto-hide only affects elevation outside action mode. While action mode is active, the panel
  // is scaled as if auto-hide were off.
  val controlPanelElevationScale =
    bibleWindowControlPanelElevationScale(
      controlPanelAutoHide && !actionModeActive,
      controlPanelHeightPx,
      panelHiddenPx,
    )

  if (actionModeActive) {
    val actionModeButtonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    WindowControlButtonOverlay(
      actionModeButtonsExpanded && overflowActionModeButtons.isNotEmpty(),
      overflowActionModeButtons,
      getAlignment(controlPanelPlacement),
      {
        // Action mode uses its own auto-hide flag here, while the elevation scale above uses
        // auto-hide combined with !actionModeActive.
        overflowOffsetY(
          controlPanelPlacement,
          controlPanelHeightPx,
          bibleWindowControlPanelHiddenPx(controlPanelAutoHide, controlPanelHeightPx, panelHiddenPx).roundToInt(),
        )
      },
      { actionModeButtonsExpanded = false },
      onActionModeButtonClick,
      onActionModeButtonLongClick,
      listOf(
        WindowControlStripTrailingAction(
          FenvoVanIcons.Reorder,
          actionModeButtonSettingsLabel,
          {
            // Collapses the overflow strip before the configuration screen opens, so it is not
            // left expanded behind it.
            actionModeButtonsExpanded = false
            onActionModeButtonsConfigure()
          },
        ),
      ),
      actionModeControlStyleColors(),
      controlPanelElevationScale,
    )
  } else {
    // Converts the minimum control bar height from dp to px, so the resolved height is never
    // computed from dp units.
    val minControlBarHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
    val resolvedControlPanelHeightPx =
      resolveBibleWindowControlBarHeightPx(controlPanelHeightPx, minControlBarHeightPx)
    val overflowHiddenPx =
      bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide && !actionModeActive,
        resolvedControlPanelHeightPx,
        panelHiddenPx,
      ).roundToInt()
    // The same offset feeds the layout reporter, so the reported menu position follows the panel
    // as it hides.
    val overflowVerticalOffsetPx =
      overflowOffsetY(controlPanelPlacement, resolvedControlPanelHeightPx, overflowHiddenPx)
    // The button overflow takes precedence over the features menu.
    val menuPresentation =
      when {
        buttonOverflowOpen -> BibleWindowMenuPresentation.BUTTONS_ONLY
        // The features menu is only shown on its own when its button is visible. Otherwise an open
        // combined overflow still wins in the next branch.
        featuresMenuOpen && featuresButtonShown -> BibleWindowMenuPresentation.FEATURES_ONLY
        overflowMenuOpen -> BibleWindowMenuPresentation.BUTTONS_AND_FEATURES
        else -> null
      }
    // Both a presentation and menu props are required. If either is missing, the report is cleared
    // below.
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

  BibleWindowControlPanel(
    Modifier
      .align(getAlignment(controlPanelPlacement))
      .offset {
        // The offset is computed inside the placement lambda, so changes to panelHiddenPx while
        // the panel slides move it without recomposing. A TOP panel hides by moving up (negative
        // y) and a BOTTOM panel by moving down.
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
    { moduleAbbreviation -> onEvent(BibleWindowUiEvent.ModuleSelected(moduleAbbreviation)) },
    onModuleClick,
    moduleQuickSelection,
    favoriteModuleAbbreviation,
    onPositionClick,
    onPositionLongClick,
    positionLongPressText,
    positionTipText,
    resolvedControlButtons,
    {
      // Closes both the local strip and the host's overflow menu before configuration starts.
      controlButtonsExpanded = false
      onControlOverflowMenuExpandedChanged(false)
      onControlButtonsConfigure()
    },
    tripleDotExpanded,
    { expanded ->
      statusMenuExpanded = false
      windowTypeMenuExpanded = false
      // The find panel is only closed when the triple-dot menu is being opened, not when it
      // collapses.
      if (expanded && state.findInBook.open) onEvent(BibleWindowUiEvent.FindPanelToggled(false))
      onTripleDotClicked()
    },
    {
      statusMenuExpanded = false
      windowTypeMenuExpanded = false
      // A vertical fling always closes the find panel if it is open, along with the status and
      // window type menus.
      if (state.findInBook.open) onEvent(BibleWindowUiEvent.FindPanelToggled(false))
      onControlButtonsVerticalFling()
    },
    { ids ->
      inlineControlButtonIds = ids
      // Keeps the local copy in step before the host is notified of the new inline ids.
      onInlineControlButtonIdsChangedFromHost(ids)
    },
    { buttonId ->
      onActivateBibleWindow()
      // A button click first activates this window, then collapses every open menu and the find
      // panel before the button's own action runs.
      controlButtonsExpanded = false
      statusMenuExpanded = false
      windowTypeMenuExpanded = false
      // Close events are only sent for menus that are actually open, so no redundant state changes
      // reach the host.
      if (overflowExpanded) onControlOverflowMenuExpandedChanged(false)
      if (featuresMenuOpen) onFeaturesMenuExpandedChanged(false)
      if (state.findInBook.open) onEvent(BibleWindowUiEvent.FindPanelToggled(false))
      // The flag is set before the click handler runs, so the handler sees it.
      immediateScrollCommit = true
      onControlButtonClick(buttonId)
    },
    onControlButtonLongClick,
    onControlButtonBoundsInWindowChanged,
    actionModeButtons,
    {
      actionModeButtonsExpanded = false
      onActionModeButtonsConfigure()
    },
    actionModeButtonsExpanded,
    { expanded -> actionModeButtonsExpanded = expanded && overflowActionModeButtons.isNotEmpty() },
    { ids -> inlineActionModeButtonIds = ids },
    { buttonId ->
      actionModeButtonsExpanded = false
      // The strip is collapsed before the click is forwarded.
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
    { value -> onEvent(BibleWindowUiEvent.ScrollByChapters(value)) },
    { value -> onEvent(BibleWindowUiEvent.ScrollByVerses(value)) },
    { value -> onEvent(BibleWindowUiEvent.ScrollByPages(value)) },
    resolvedStatusMenuProps,
    resolvedWindowTypeMenuProps,
    controlPanelElevationScale,
    windowLayoutCoordinates,
    { anchorCenterXPx -> controlMenuAnchorCenterXPx = anchorCenterXPx },
  )

  // While action mode is active the find panel is not drawn, but findInBook.open is left
  // unchanged.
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
      onPrevious = { onEvent(BibleWindowUiEvent.FindGoToPrevious) },
      onNext = { onEvent(BibleWindowUiEvent.FindGoToNext) },
      onSubmit = { query -> onEvent(BibleWindowUiEvent.FindQuerySubmitted(query)) },
      onClose = { onEvent(BibleWindowUiEvent.FindPanelToggled(false)) },
      onTrailingActionClick = {
        val query = state.findInBook.query.trim()
        onEvent(BibleWindowUiEvent.FindPanelToggled(false))
        onOpenBibleSearch(query)
      },
      trailingActionIcon = FenvoVanIcons.BibleSearch,
      trailingActionContentDescription = stringResource(Res.string.workspace_menu_bible_search),
    )
  }

  // zIndex 4 places the chips above the control panel at 3.
  WorkspaceStatusChipsOverlay(
    controlPanelPlacement,
    controlPanelHeightPx,
    Modifier.zIndex(4f),
    panelHiddenPx,
    controlPanelAutoHide && !actionModeActive,
  )

  // The balloon exists only while there is subheading content. Dismissing it is left to the event
  // handler.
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
      { reference -> onEvent(BibleWindowUiEvent.OpenReference(reference)) },
    )
  }
}
