package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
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

/**
 * Stacks the window's control strip in a top-start column that fills the available width. Only the
 * shadow is computed here, and everything else is handled by BibleWindowControl. Callbacks with
 * defaults fall back to no-ops, and moduleQuickSelection, onPositionLongClick and the tip texts
 * may be null, so callers only wire the interactions they support. The control button list and the
 * action-mode button list each have their own expanded flag, configure callback and inline-id
 * callback, and these must not be swapped.
 */
@Composable
private fun BibleWindowControlPanel(
    modifier: Modifier = Modifier,
    placement: ControlPanelPlacement,
    controlDragModifier: Modifier,
    state: BibleWindowState,
    windowSyncFollower: Boolean,
    syncFollowReference: BibleReference,
    driverPositionReference: BibleReference,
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
    // Elevation is the panel default times controlPanelElevationScale, so a 4 dp default at scale
    // 0.5 gives a 2 dp shadow. A scale of 0, or a negative one, yields a non-positive value, and
    // then no shadow modifier is added at all. The caller's modifier comes first, then full width,
    // then the shadow, so the shadow is drawn around the full-width panel.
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
        // Almost every argument is passed through unchanged. The underline type index and
        // underline color index are read from state rather than taken from the caller. The
        // underline type control is disabled whenever state.markupForcedEraseActive is set, so
        // changing either of those state fields changes the control without any new parameter
        // here.
        BibleWindowControl(
            controlDragModifier = controlDragModifier,
            state = state,
            placement = placement,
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
            underlineTypeControlEnabled = !state.markupForcedEraseActive,
            statusMenuProps = statusMenuProps,
            windowTypeMenuProps = windowTypeMenuProps,
            windowLayoutCoordinates = windowLayoutCoordinates,
            onMenuAnchorCenterXChanged = onMenuAnchorCenterXChanged,
            onPositionLabelDiagnostic = onPositionLabelDiagnostic,
        )
    }
}
