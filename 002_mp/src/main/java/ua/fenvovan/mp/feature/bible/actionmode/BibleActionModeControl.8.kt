package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.style.getWindowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps

// Action mode control bar: the submode dropdown, the TTS header or the centre content,
// the markup tool dropdowns of the current submode and the exit button.
@Composable
fun ActionModeControlBar(
	modifier: Modifier,
	actionModeState: BibleActionModeState?,
	shownFeatures: BibleShownFeatures,
	controlPanelPlacement: ControlPanelPlacement,
	actionButtons: List<BibleActionModeActionButton>,
	actionButtonsExpanded: Boolean,
	onActionButtonsExpandedChange: (Boolean) -> Unit,
	onActionButtonsConfigure: () -> Unit,
	onActionButtonClick: (String) -> Unit,
	onActionButtonLongClick: (String) -> Unit,
	onInlineActionButtonIdsChanged: (List<String>) -> Unit,
	onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
	onSelectionSummaryClick: () -> Unit,
	ttsPositionLabel: String,
	onTtsRateDelta: (Float) -> Unit,
	ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps,
	highlightColorIndex: Int,
	onHighlightColorIndexSelected: (Int) -> Unit,
	underlineTypeIndex: Int,
	onUnderlineTypeIndexSelected: (Int) -> Unit,
	underlineColorIndex: Int,
	onUnderlineColorIndexSelected: (Int) -> Unit,
	markupToolControlsEnabled: Boolean,
	onExit: () -> Unit
) {
	// Without a state the bar draws nothing at all, not even the exit button.
	if (actionModeState == null) return
	// The chrome colours come from the same interfaceStyle the container receives, so the bar
	// background matches the container's style.
	val actionModeColors = rememberActionModeInterfaceColors(actionModeState.interfaceStyle)
	ActionModeInterfaceStyleContainer(
		interfaceStyle = actionModeState.interfaceStyle,
		modifier = modifier.fillMaxWidth(),
		dockedAt = ActionModeDockEdge.BOTTOM
	) {
		Row(
			modifier = modifier
				.fillMaxWidth()
				.height(windowControlsHeightDp())
				.background(getWindowControlChromeBackground(actionModeColors)),
			verticalAlignment = Alignment.CenterVertically
		) {
			ActionSubmodeDropdown(actionModeState.submode, actionModeState.entryFingerCount, shownFeatures, controlPanelPlacement, onSubmodeSelected)
			// Exactly one of the TTS header or the centre content fills the middle. Both take
			// weight(1f), so the submode dropdown stays at the left edge and the markup dropdowns
			// and exit button stay at the right.
			if (actionModeState.submode == BibleActionModeSubmode.TTS) {
				// Play and repeat go through onActionButtonClick with the ids "play_stop" and
				// "repeat", the same path the action buttons use. Their handling stays in one
				// place.
				TtsActionModeHeader(
					ttsPositionLabel = ttsPositionLabel,
					speaking = actionModeState.ttsSpeaking,
					repeat = actionModeState.ttsRepeat,
					hasSelection = actionModeState.verseSelection.hasSelection(),
					ttsRateDisplayPercent = actionModeState.ttsRate,
					ttsPlayLongPressMenu = ttsPlayLongPressMenu,
					onPlay = { onActionButtonClick("play_stop") },
					onRepeat = { onActionButtonClick("repeat") },
					onRateDelta = onTtsRateDelta,
					modifier = Modifier.weight(1f)
				)
			} else {
				ActionModeCenterContent(
					modifier = Modifier.weight(1f),
					actionModeState = actionModeState,
					actionButtons = actionButtons,
					actionButtonsExpanded = actionButtonsExpanded,
					onActionButtonsExpandedChange = onActionButtonsExpandedChange,
					onActionButtonsConfigure = onActionButtonsConfigure,
					onActionButtonClick = onActionButtonClick,
					onActionButtonLongClick = onActionButtonLongClick,
					onInlineActionButtonIdsChanged = onInlineActionButtonIdsChanged,
					onSelectionSummaryClick = onSelectionSummaryClick
				)
			}
			// The markup dropdowns sit after the weighted middle slot, so they stay just left of
			// the exit button. Submodes are exclusive, so at most one of these two blocks renders.
			if (actionModeState.submode == BibleActionModeSubmode.HIGHLIGHT) {
				BibleHighlightColorDropdown(
					selectedIndex = highlightColorIndex,
					onSelectedIndexChange = onHighlightColorIndexSelected,
					controlPanelPlacement = controlPanelPlacement,
					controlsEnabled = markupToolControlsEnabled
				)
			}
			if (actionModeState.submode == BibleActionModeSubmode.UNDERLINE) {
				BibleUnderlineTypeDropdown(
					selectedIndex = underlineTypeIndex,
					onSelectedIndexChange = onUnderlineTypeIndexSelected,
					controlPanelPlacement = controlPanelPlacement,
					controlsEnabled = markupToolControlsEnabled
				)
				BibleUnderlineColorDropdown(
					selectedIndex = underlineColorIndex,
					onSelectedIndexChange = onUnderlineColorIndexSelected,
					controlPanelPlacement = controlPanelPlacement,
					controlsEnabled = markupToolControlsEnabled
				)
			}
			// Exit is always the last item, in every submode.
			ActionModeExitButton(onExit = onExit)
		}
	}
}
