package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.LocalWindowControlStyleColors
import ua.fenvovan.mp.common.ui.style.actionModeControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps

/**
 * The nullable callbacks and the TTS menu default to non-null no-op values, so they are null only
 * when a caller passes null explicitly. Index parameters default to zero.
 */
@Composable
fun ActionModeControlBar(
    modifier: Modifier = Modifier,
    actionModeState: BibleActionModeState,
    shownFeatures: BibleShownFeatures,
    controlPanelPlacement: ControlPanelPlacement,
    actionButtons: List<WindowControlButtonDescriptor>,
    actionButtonsExpanded: Boolean,
    onActionButtonsExpandedChange: (Boolean) -> Unit,
    onActionButtonsConfigure: () -> Unit,
    onActionButtonClick: (String) -> Unit,
    onActionButtonLongClick: ((String) -> Unit)? = {},
    onInlineActionButtonIdsChanged: (List<String>) -> Unit,
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    onSelectionSummaryClick: (() -> Unit)? = {},
    ttsPositionLabel: String? = "",
    onTtsRateDelta: ((Float) -> Unit)? = {},
    ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps? = BibleTtsPlayLongPressMenuProps(),
    highlightColorIndex: Int = 0,
    onHighlightColorIndexSelected: ((Int) -> Unit)? = {},
    underlineTypeIndex: Int = 0,
    onUnderlineTypeIndexSelected: ((Int) -> Unit)? = {},
    underlineColorIndex: Int = 0,
    onUnderlineColorIndexSelected: ((Int) -> Unit)? = {},
    markupToolControlsEnabled: Boolean = true,
    onExit: () -> Unit,
) {
    // Computed once so that the provided composition local and the explicit argument below always
    // carry the same colors.
    val actionModeChromeColors = actionModeControlStyleColors()
    // Every control composed inside this block that reads LocalWindowControlStyleColors gets the
    // action-mode colors instead of the window's usual ones. Moving the content call outside the
    // provider would quietly switch those controls back to the outer style.
    CompositionLocalProvider(LocalWindowControlStyleColors provides actionModeChromeColors) {
        // Arguments are passed by name, so their order need not match the callee's parameter list.
        BibleActionModeControlBarContent(
            modifier = modifier,
            actionModeChromeColors = actionModeChromeColors,
            actionModeState = actionModeState,
            shownFeatures = shownFeatures,
            controlPanelPlacement = controlPanelPlacement,
            onSubmodeSelected = onSubmodeSelected,
            ttsPositionLabel = ttsPositionLabel,
            ttsPlayLongPressMenu = ttsPlayLongPressMenu,
            onActionButtonClick = onActionButtonClick,
            onTtsRateDelta = onTtsRateDelta,
            actionButtons = actionButtons,
            actionButtonsExpanded = actionButtonsExpanded,
            onActionButtonsExpandedChange = onActionButtonsExpandedChange,
            onActionButtonsConfigure = onActionButtonsConfigure,
            onActionButtonLongClick = onActionButtonLongClick,
            onInlineActionButtonIdsChanged = onInlineActionButtonIdsChanged,
            onSelectionSummaryClick = onSelectionSummaryClick,
            highlightColorIndex = highlightColorIndex,
            onHighlightColorIndexSelected = onHighlightColorIndexSelected,
            markupToolControlsEnabled = markupToolControlsEnabled,
            underlineTypeIndex = underlineTypeIndex,
            onUnderlineTypeIndexSelected = onUnderlineTypeIndexSelected,
            underlineColorIndex = underlineColorIndex,
            onUnderlineColorIndexSelected = onUnderlineColorIndexSelected,
            onExit = onExit,
        )
    }
}
