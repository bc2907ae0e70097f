/*
 * Builds the bottom-docked control bar shown while the Bible reader is in action mode, or draws
 * nothing when there is no action mode state. The bar is one fixed-height row, laid out from start
 * to end. It holds a submode picker, then a flexible middle slot, then any markup tool pickers for
 * the current submode, then an exit button. The caller owns all state: this code only reads
 * `BibleActionModeState` and the indices it is given, and reports each change through a callback.
 * The submode picks which middle content and which tool pickers are composed on each
 * recomposition.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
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
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_copy_selection_reference_cd
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_erase_hint
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_remark_hint
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.feature.bible.tts.BibleTtsLongPressMenu
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_play_stop
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_repeat
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_playback_options
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.StepperSquareIconButton
import ua.fenvovan.mp.common.ui.control.tipAwareLongClick
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_rate_down
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_rate_up
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.WindowControlCircleButton
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_exit_cd
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_erase
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_highlight
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_remark
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_select
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_tts
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_underline
import androidx.compose.foundation.layout.fillMaxWidth
import ua.fenvovan.mp.common.ui.style.getWindowControlChromeBackground
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.windowControlButtonVerticalFling
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.layout.LayoutCoordinates
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable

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
	// With no state, the composable returns before composing anything, so the bar takes no space
	// and the later code can treat the state as non-null.
	if (actionModeState == null) return
	// The colours come from the state's interface style. The same style is passed to the container
	// below, so the row background and the container follow one style.
	val actionModeColors = rememberActionModeInterfaceColors(actionModeState.interfaceStyle)
	// The container spans the full width and is told it is docked at the bottom edge. Everything
	// after this is its content and so uses that interface style.
	ActionModeInterfaceStyleContainer(
		interfaceStyle = actionModeState.interfaceStyle,
		modifier = modifier.fillMaxWidth(),
		dockedAt = ActionModeDockEdge.BOTTOM
	) {
		// The row is fixed at the window-control height and centres its children vertically.
		// Children appear in the order they are declared, so moving a call below changes its place
		// in the bar.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.height(windowControlsHeightDp())
				.background(getWindowControlChromeBackground(actionModeColors)),
			verticalAlignment = Alignment.CenterVertically
		) {
			// The submode picker is always composed first, whatever the submode. It gets the entry
			// finger count, shown features and panel placement along with the current submode, and
			// it reports a choice only through `onSubmodeSelected`.
			ActionSubmodeDropdown(actionModeState.submode, actionModeState.entryFingerCount, shownFeatures, controlPanelPlacement, onSubmodeSelected)
			// TTS and the centre content exclude each other: TTS mode shows playback controls in
			// the middle slot instead of the selection and action buttons.
			if (actionModeState.submode == BibleActionModeSubmode.TTS) {
				// Play/stop and repeat go through the same `onActionButtonClick` as the general
				// action buttons, using the ids "play_stop" and "repeat". The handler must
				// recognise these ids. `weight(1f)` lets the header take all width left over after
				// the fixed-size controls.
				TtsActionModeHeader(
					positionLabel = ttsPositionLabel,
					speaking = actionModeState.ttsSpeaking,
					repeat = actionModeState.ttsRepeat,
					hasSelection = actionModeState.verseSelection.hasSelection(),
					rate = actionModeState.ttsRate,
					playLongPressMenu = ttsPlayLongPressMenu,
					onPlayStopClick = { onActionButtonClick("play_stop") },
					onRepeatClick = { onActionButtonClick("repeat") },
					onRateDelta = onTtsRateDelta,
					modifier = Modifier.weight(1f)
				)
			} else {
				// In every other submode, the centre content fills the remaining width with
				// `weight(1f)`. This pushes the tool pickers and the exit button to the end edge.
				// It receives all the action-button state and callbacks, so expansion and
				// inline-id changes are handled by the caller.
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
			// The submode has only one value, so at most one of the highlight and underline blocks
			// runs. In HIGHLIGHT mode the row is: submode picker, centre content, colour picker,
			// exit.
			if (actionModeState.submode == BibleActionModeSubmode.HIGHLIGHT) {
				BibleHighlightColorDropdown(
					selectedIndex = highlightColorIndex,
					onSelectedIndexChange = onHighlightColorIndexSelected,
					controlPanelPlacement = controlPanelPlacement,
					controlsEnabled = markupToolControlsEnabled
				)
			}
			// UNDERLINE adds two pickers, type first and then colour. The row is then: submode
			// picker, centre content, type, colour, exit. The `markupToolControlsEnabled` flag is
			// shared by all three tool pickers, so they are always enabled or disabled together.
			if (actionModeState.submode == BibleActionModeSubmode.UNDERLINE) {
				BibleUnderlineTypeDropdown(
					selectedIndex = underlineTypeIndex,
					onSelectedIndexChange = onUnderlineTypeIndexSelected,
					controlPanelPlacement = controlPanelPlacement,
					controlsEnabled = markupToolControlsEnabled
				)
				// The underline colour index is kept separate from the highlight colour index.
				// Switching between the two submodes therefore does not carry one colour choice
				// over to the other.
				BibleUnderlineColorDropdown(
					selectedIndex = underlineColorIndex,
					onSelectedIndexChange = onUnderlineColorIndexSelected,
					controlPanelPlacement = controlPanelPlacement,
					controlsEnabled = markupToolControlsEnabled
				)
			}
			// The exit button comes last in every submode, after any tool pickers, so it always
			// sits at the end edge of the bar.
			ActionModeExitButton(onExit = onExit)
		}
	}
}
