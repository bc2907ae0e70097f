package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption

// Offset of the control overflow menu, following the control panel as it hides.
private fun controlPanelOverflowOffset(
    controlPanelAutoHide: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeight: MutableState<Int>,
    panelHiddenPx: MutableFloatState,
): IntOffset {
    // The hidden amount depends on auto-hide, the measured panel height and the current hidden
    // pixels, and is rounded to whole pixels for IntOffset.
    val controlPanelHiddenOffset = bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide,
        readControlPanelHeightPx(controlPanelHeight),
        readPanelHiddenPx(panelHiddenPx)
    ).roundToInt()
    return IntOffset(
        x = 0,
        y = controlPanelPlacement.overflowOffsetY(
            readControlPanelHeightPx(controlPanelHeight),
            controlPanelHiddenOffset
        )
    )
}

// Offset of the control panel itself while it is partly or fully hidden.
private fun Density.controlPanelOffset(
    controlPanelAutoHide: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeight: MutableState<Int>,
    panelHiddenPx: MutableFloatState,
): IntOffset {
    // Computed the same way as the overflow offset, so the panel and its overflow menu move
    // together.
    val controlPanelHiddenOffset = bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide,
        readControlPanelHeightPx(controlPanelHeight),
        readPanelHiddenPx(panelHiddenPx)
    ).roundToInt()
    return IntOffset(
        x = 0,
        y = controlPanelPlacement.hiddenOffsetY(controlPanelHiddenOffset)
    )
}

private fun onControlPanelSizeChanged(controlPanelHeight: MutableState<Int>, size: IntSize) {
    // Only the measured height is kept; the width is not stored.
    writeControlPanelHeightPx(controlPanelHeight, size.height)
}

private fun onDiagnosticLog(onEvent: (BibleWindowUiEvent) -> Unit, message: String) {
    onEvent(BibleWindowUiEvent.DiagnosticLog(message))
}

private fun onControlButtonsConfigured(
    onControlButtonsConfigure: () -> Unit,
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
) {
    // The overflow is closed before the configure callback runs.
    closeControlOverflow(onControlOverflowMenuExpandedChanged, controlButtonsExpanded)
    onControlButtonsConfigure()
}

// The expanded flag passed by the control panel is not used here.
private fun onTripleDotRequested(
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onTripleDotClicked: () -> Unit,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    onTripleDotClick(state, onEvent, onTripleDotClicked, statusMenuExpanded, windowTypeMenuExpanded)
}

private fun handleControlButtonsVerticalFling(
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onControlButtonsVerticalFling: () -> Unit,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
) {
    // A vertical fling closes the status and window type menus before the host callback runs.
    writeStatusMenuExpanded(statusMenuExpanded, false)
    writeWindowTypeMenuExpanded(windowTypeMenuExpanded, false)
    // FindPanelToggled(false) is sent only while the find panel is open, so a fling with it closed
    // sends no find event.
    if (state.findInBook.open) {
        onEvent(BibleWindowUiEvent.FindPanelToggled(false))
    }
    onControlButtonsVerticalFling()
}

private fun onInlineControlButtonIdsChanged(
    onInlineControlButtonIdsChangedFromHost: (List<String>) -> Unit,
    inlineControlButtonIds: MutableState<List<String>>,
    ids: List<String>,
) {
    // Local state is written before the host is notified, so it already holds the new ids during
    // the host callback.
    writeInlineControlButtonIds(inlineControlButtonIds, ids)
    onInlineControlButtonIdsChangedFromHost(ids)
}

private fun onControlButtonClicked(
    featuresMenuOpen: Boolean,
    onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onActivateBibleWindow: () -> Unit,
    onControlButtonClick: (String) -> Unit,
    overflowExpanded: Boolean,
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    state: BibleWindowState,
    controlButtonsExpanded: MutableState<Boolean>,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    immediateScrollCommit: MutableState<() -> Unit>,
    buttonId: String,
) {
    // The features button toggles its menu, closing the other chrome menus when opening.
    if (buttonId == "features") {
        // The features button toggles its menu. Other chrome menus are dismissed only when
        // opening; closing leaves them as they are.
        val opening = !featuresMenuOpen
        if (opening) {
            dismissChromeMenusExcept(
                overflowExpanded, onControlOverflowMenuExpandedChanged,
                featuresMenuOpen, onFeaturesMenuExpandedChanged, state, onEvent,
                controlButtonsExpanded, statusMenuExpanded,
                windowTypeMenuExpanded, BibleWindowChromeMenu.FEATURES
            )
        }
        onFeaturesMenuExpandedChanged(opening)
        return
    }
    // Every button other than features closes the control overflow first, including the content
    // width and current subheading buttons that return or branch below.
    closeControlOverflow(onControlOverflowMenuExpandedChanged, controlButtonsExpanded)
    if (buttonId == "content_width") {
        onEvent(BibleWindowUiEvent.ContentWidthAdjustersRevealRequested)
        return
    }
    if (buttonId == "current_subheading") {
        onActivateBibleWindow()
        // The window is activated and the pending scroll position committed before
        // ShowCurrentSubheading is sent, so the event follows the commit.
        commitCurrentScrollPosition(immediateScrollCommit)
        onEvent(BibleWindowUiEvent.ShowCurrentSubheading)
    } else {
        onControlButtonClick(buttonId)
    }
}

private fun onActionModeButtonsConfigured(
    onActionModeButtonsConfigure: () -> Unit,
    actionModeButtonsExpanded: MutableState<Boolean>,
) {
    // The action mode overflow is collapsed before the configure callback runs.
    writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
    onActionModeButtonsConfigure()
}

// The action mode overflow opens only when there are buttons to show in it.
private fun onActionModeButtonsExpandedChanged(
    overflowActionModeButtons: List<String>,
    actionModeButtonsExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    // Requests to expand with an empty overflow list are stored as false, and collapse requests
    // are always stored as false.
    writeActionModeButtonsExpanded(
        actionModeButtonsExpanded,
        expanded && overflowActionModeButtons.isNotEmpty()
    )
}

private fun onInlineActionModeButtonIdsChanged(
    inlineActionModeButtonIds: MutableState<List<String>>,
    ids: List<String>,
) {
    writeInlineActionModeButtonIds(inlineActionModeButtonIds, ids)
}

private fun onActionModeButtonClicked(
    onActionModeButtonClick: (String) -> Unit,
    actionModeButtonsExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    // Both click and long click collapse the action mode overflow before forwarding the button id.
    writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
    onActionModeButtonClick(buttonId)
}

private fun onActionModeButtonLongClicked(
    onActionModeButtonLongClick: (String) -> Unit,
    actionModeButtonsExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
    onActionModeButtonLongClick(buttonId)
}

private fun onHighlightColorSelected(onEvent: (BibleWindowUiEvent) -> Unit, colorIndex: Int) {
    onEvent(BibleWindowUiEvent.HighlightColorSelected(colorIndex))
}

private fun onUnderlineTypeSelected(onEvent: (BibleWindowUiEvent) -> Unit, typeIndex: Int) {
    onEvent(BibleWindowUiEvent.UnderlineTypeSelected(typeIndex))
}

private fun onUnderlineColorSelected(onEvent: (BibleWindowUiEvent) -> Unit, colorIndex: Int) {
    onEvent(BibleWindowUiEvent.UnderlineColorSelected(colorIndex))
}

private fun onControlMenuAnchorCenterXChanged(
    controlMenuAnchorCenterXPx: MutableState<Int?>,
    centerXPx: Int,
) {
    writeControlMenuAnchorCenterXPx(controlMenuAnchorCenterXPx, centerXPx)
}

private fun onFindQueryChanged(onEvent: (BibleWindowUiEvent) -> Unit, query: String) {
    onEvent(BibleWindowUiEvent.FindQueryChanged(query))
}

private fun onFindOptionToggled(onEvent: (BibleWindowUiEvent) -> Unit, option: FindInBibleBookOption) {
    onEvent(BibleWindowUiEvent.FindOptionToggled(option))
}

private fun onFindSearchSubmitted(onEvent: (BibleWindowUiEvent) -> Unit, query: String) {
    onEvent(BibleWindowUiEvent.FindSearchSubmitted(query))
}

// Footnote links are resolved against the module shown in this window.
private fun onFootnoteBibleHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    state: BibleWindowState,
    reference: BibleReference,
) {
    onEvent(
        BibleWindowUiEvent.FootnoteBibleHyperlinkActivated(
            reference.copy(moduleAbbreviation = state.moduleAbbreviation)
        )
    )
}
