/*
 * Draws the control bar shown while the bible view is in action mode. ActionModeControlBar
 * supplies action-mode chrome colours to the window control style and hands every argument to a
 * content row. That row places a submode dropdown first and then either a TTS header or
 * submode-specific centre content, weighted to fill the middle. Highlight or underline dropdowns
 * come next, and the exit button is always last. Submode, selection, TTS values and markup indices
 * arrive as parameters, and user choices leave through callbacks. Only menu expansion and the play
 * button's window bounds are remembered locally.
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

// The submode dropdown: its anchor row with the finger count and the
// current submode icon, and the items shown when it is expanded.

// Layout constants (shapes, paddings and widths) used by the bible action mode controls.
private val SubmodeDropdownShape = RoundedCornerShape(
    topEnd = UiDimensions.cornerRadiusSm, bottomEnd = UiDimensions.cornerRadiusSm,
    bottomStart = 0.dp, topStart = 0.dp,
)

/**
 * Padding of the submode anchor row: 4dp at the start, 2dp at the end and 1dp above and below,
 * inside the shape that rounds only the end corners.
 */
private val SubmodeDropdownPadding = PaddingValues(start = 4.dp, top = 1.dp, end = 2.dp, bottom = 1.dp)

/**
 * Lower bound on the width of the entry finger count text, so a count always takes at least 12dp
 * before the submode icon.
 */
private val SubmodeFingerCountMinWidth = 12.dp

/**
 * Leaves a 2dp gap only between the finger count and the submode icon that follows it.
 */
private val SubmodeFingerCountPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 2.dp, bottom = 0.dp)

/**
 * Caps the width of the SELECT-mode block that holds the selection summary and the selected item
 * count together.
 */
private val SelectedVersesInfoMaxWidth = 100.dp

/**
 * Caps the width of the TTS position label box; the single-line text inside is ellipsized when it
 * is longer.
 */
private val TtsPositionLabelMaxWidth = 140.dp

/**
 * Minimum width of the formatted rate text, so the stepper buttons on either side keep their place
 * as the value changes.
 */
private val TtsRateValueMinWidth = 36.dp

/**
 * Public entry point. The nullable callbacks default to no-op lambdas instead of null, yet an
 * explicit null is still accepted, because every nullable callback is replaced with a no-op
 * further down. The default empty ttsPositionLabel ends up shown as a dash by
 * TtsCurrentPositionLabel.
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
    // Colours are resolved once and used twice: provided to descendants through the composition
    // local, and passed directly for the bar background.
    val actionModeChromeColors = actionModeControlStyleColors()
    // Descendants that read LocalWindowControlStyleColors inside this block get the action-mode
    // colours instead of the surrounding window control colours.
    CompositionLocalProvider(LocalWindowControlStyleColors provides actionModeChromeColors) {
        // Forwards every argument unchanged; nullable values are resolved only inside the content
        // function.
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

// The bar itself: the submode dropdown, the TTS header or the centre content, the markup tool
// dropdowns of the current submode and the exit button, on the action-mode chrome background.
@Composable
private fun BibleActionModeControlBarContent(
    modifier: Modifier,
    actionModeChromeColors: InterfaceStyleColors,
    actionModeState: BibleActionModeState,
    shownFeatures: BibleShownFeatures,
    controlPanelPlacement: ControlPanelPlacement,
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    ttsPositionLabel: String?,
    ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps?,
    onActionButtonClick: (String) -> Unit,
    onTtsRateDelta: ((Float) -> Unit)?,
    actionButtons: List<WindowControlButtonDescriptor>,
    actionButtonsExpanded: Boolean,
    onActionButtonsExpandedChange: (Boolean) -> Unit,
    onActionButtonsConfigure: () -> Unit,
    onActionButtonLongClick: ((String) -> Unit)?,
    onInlineActionButtonIdsChanged: (List<String>) -> Unit,
    onSelectionSummaryClick: (() -> Unit)?,
    highlightColorIndex: Int,
    onHighlightColorIndexSelected: ((Int) -> Unit)?,
    markupToolControlsEnabled: Boolean,
    underlineTypeIndex: Int,
    onUnderlineTypeIndexSelected: ((Int) -> Unit)?,
    underlineColorIndex: Int,
    onUnderlineColorIndexSelected: ((Int) -> Unit)?,
    onExit: () -> Unit,
) {
    // The bar fills the width at the shared window control height, and every child is centred
    // vertically.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(windowControlsHeightDp())
            .background(actionModeChromeColors.windowControlChromeBackground),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dropdown takes only its own width; the weighted middle child below receives whatever
        // space the fixed-width items leave.
        ActionSubmodeDropdown(
            actionModeState.submode,
            actionModeState.entryFingerCount,
            shownFeatures,
            controlPanelPlacement,
            onSubmodeSelected,
        )
        // Exactly one of the TTS header or the centre content fills the middle.
        if (actionModeState.submode == BibleActionModeSubmode.TTS) {
            // Play and repeat go through onActionButtonClick with the ids "play_stop" and
            // "repeat", the same path the action buttons use.
            TtsActionModeHeader(
                positionLabel = ttsPositionLabel.orEmpty(),
                speaking = actionModeState.ttsSpeaking,
                repeat = actionModeState.ttsRepeat,
                showRepeat = actionModeState.verseSelection.hasSelection(),
                rate = actionModeState.ttsRate,
                playLongPressMenu = ttsPlayLongPressMenu ?: BibleTtsPlayLongPressMenuProps(),
                onPlayStopClick = { onActionButtonClick("play_stop") },
                onRepeatClick = { onActionButtonClick("repeat") },
                onRateDelta = onTtsRateDelta ?: {},
                modifier = Modifier.weight(1f),
            )
        } else {
            // Only one of the two middle branches is composed, so the weight of 1 gives this
            // content all the leftover width between the dropdown and the trailing controls.
            ActionModeCenterContent(
                modifier = Modifier.weight(1f),
                actionModeState = actionModeState,
                actionButtons = actionButtons,
                actionButtonsExpanded = actionButtonsExpanded,
                onActionButtonsExpandedChange = onActionButtonsExpandedChange,
                onActionButtonsConfigure = onActionButtonsConfigure,
                onActionButtonClick = onActionButtonClick,
                onActionButtonLongClick = onActionButtonLongClick ?: {},
                onInlineActionButtonIdsChanged = onInlineActionButtonIdsChanged,
                onSelectionSummaryClick = onSelectionSummaryClick ?: {},
            )
        }
        // The markup dropdowns stay just left of the exit button.
        if (actionModeState.submode == BibleActionModeSubmode.HIGHLIGHT) {
            // A null selection callback becomes a no-op. The enabled flag comes from
            // markupToolControlsEnabled, so the caller can keep the dropdown visible while turning
            // it off.
            BibleHighlightColorDropdown(
                selectedColorIndex = highlightColorIndex,
                onColorIndexSelected = onHighlightColorIndexSelected ?: {},
                controlPanelPlacement = controlPanelPlacement,
                enabled = markupToolControlsEnabled,
            )
        }
        // UNDERLINE shows two independent dropdowns, type first and then colour, each with its own
        // index and callback.
        if (actionModeState.submode == BibleActionModeSubmode.UNDERLINE) {
            // A null type callback falls back to a no-op, like every other nullable callback in
            // this function.
            BibleUnderlineTypeDropdown(
                selectedTypeIndex = underlineTypeIndex,
                onTypeIndexSelected = onUnderlineTypeIndexSelected ?: {},
                controlPanelPlacement = controlPanelPlacement,
                enabled = markupToolControlsEnabled,
            )
            // The colour index here is separate from the highlight colour index, so the two tools
            // keep their own selections.
            BibleUnderlineColorDropdown(
                selectedColorIndex = underlineColorIndex,
                onColorIndexSelected = onUnderlineColorIndexSelected ?: {},
                controlPanelPlacement = controlPanelPlacement,
                enabled = markupToolControlsEnabled,
            )
        }
        // The exit button is composed in every submode, after all other children.
        ActionModeExitButton(onExit = onExit)
    }
}

// Shows the current submode label in a tooltip box, next to a menu of the
// submodes available for the shown features.
@Composable
private fun ActionSubmodeDropdown(
    currentSubmode: BibleActionModeSubmode,
    entryFingerCount: Int?,
    shownFeatures: BibleShownFeatures,
    controlPanelPlacement: ControlPanelPlacement,
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
) {
    // Kept as a MutableState object rather than only a delegate, so that the anchor body and the
    // menu items can set the same state directly.
    val expandedState = remember { mutableStateOf(false) }
    // This delegate reads and writes the same state object that is handed down below.
    var expanded by expandedState
    // Keyed on shownFeatures, so the submode list is recomputed only when the shown features
    // change, not on every recomposition.
    val availableSubmodes = remember(shownFeatures) {
        BibleActionModeSubmode.availableFor(shownFeatures)
    }
    // The resolved label serves as the tooltip text and as the content description of the current
    // submode icon.
    val label = stringResource(bibleActionModeSubmodeLabel(currentSubmode))
    val controlColors = windowControlStyleColors()
    val menuColors = interfaceStyleColors()

    // The Box groups the anchor and its menu in one parent.
    Box {
        // The tooltip shows the name of the current submode.
        WindowControlTooltipBox(label) {
            // The body receives the state object so that a click or a vertical fling can open the
            // menu.
            ActionSubmodeDropdownBody(
                controlColors = controlColors,
                expanded = expandedState,
                entryFingerCount = entryFingerCount,
                currentSubmode = currentSubmode,
                label = label,
            )
        }
        // Visibility follows the expanded state; dismissing sets it back to false. The anchor
        // position depends on where the control panel is placed.
        InterfaceDropdownMenu(
            expanded,
            { expanded = false },
            anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
        ) {
            // Items get the same state object, so picking one closes the menu before the selection
            // is reported.
            actionSubmodeDropdownItems(
                availableSubmodes = availableSubmodes,
                currentSubmode = currentSubmode,
                onSubmodeSelected = onSubmodeSelected,
                expanded = expandedState,
                menuColors = menuColors,
            )
        }
    }
}

/**
 * Chooses the middle of the bar for every submode except TTS. The `remember { {} }` defaults keep
 * a no-op lambda whose identity is the same across recompositions.
 */
@Composable
private fun ActionModeCenterContent(
    modifier: Modifier = Modifier,
    actionModeState: BibleActionModeState,
    actionButtons: List<WindowControlButtonDescriptor>,
    actionButtonsExpanded: Boolean,
    onActionButtonsExpandedChange: (Boolean) -> Unit,
    onActionButtonsConfigure: () -> Unit,
    onActionButtonClick: (String) -> Unit,
    onActionButtonLongClick: (String) -> Unit = remember { {} },
    onInlineActionButtonIdsChanged: (List<String>) -> Unit,
    onSelectionSummaryClick: () -> Unit = remember { {} },
) {
    // The when statement covers every enum value, so adding a submode requires a new branch here
    // before the code compiles.
    when (actionModeState.submode) {
        // SELECT is the only submode that shows the selection summary and count next to the inline
        // action buttons.
        BibleActionModeSubmode.SELECT -> {
            // The outer row fills the height and starts at the start edge: the capped summary
            // block first, then the weighted inline buttons.
            Row(
                modifier = modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty summary still renders as empty text; only the tooltip falls back to the
                // copy-reference label.
                val selectionSummary = actionModeState.selectionSummary
                // Resolved even when the summary is present, since the fallback is evaluated
                // lazily but the string is read every composition.
                val copyReferenceLabel =
                    stringResource(Res.string.bible_action_mode_copy_selection_reference_cd)
                // The summary and count share at most 100dp. The summary is weighted inside that
                // block, so the count keeps its own width and the summary takes the rest.
                Row(
                    modifier = Modifier.widthIn(max = SelectedVersesInfoMaxWidth).fillMaxHeight(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty summary falls back to the copy-reference label for the tooltip
                    WindowControlTooltipBox(
                        text = selectionSummary.ifBlank { copyReferenceLabel },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) {
                        // Tapping the summary text calls onSelectionSummaryClick; the tap area is
                        // the text itself, not the whole block.
                        Text(
                            text = selectionSummary,
                            modifier = Modifier.clickable(onClick = onSelectionSummaryClick),
                        )
                    }
                    // The count is hidden for zero and for any non-positive value; for example, 3
                    // selected items shows "3".
                    if (actionModeState.selectedItemCount > 0) {
                        // Drawn in the primary action colour and the small label style, 4dp after
                        // the summary.
                        Text(
                            text = actionModeState.selectedItemCount.toString(),
                            modifier = Modifier.padding(start = 4.dp),
                            color = windowControlStyleColors().primaryActionForeground,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Weighted inside the outer row, so the inline buttons take the width left after
                // the summary block, which is at most 100dp.
                BibleActionModeControlButtonInlineArea(
                    modifier = Modifier.weight(1f),
                    buttons = actionButtons,
                    expanded = actionButtonsExpanded,
                    onExpandedChange = onActionButtonsExpandedChange,
                    onConfigure = onActionButtonsConfigure,
                    onButtonClick = onActionButtonClick,
                    onButtonLongClick = onActionButtonLongClick,
                    onInlineButtonIdsChanged = onInlineActionButtonIdsChanged,
                )
            }
        }

        // HIGHLIGHT shows only the inline buttons here; the colour dropdown is added by the
        // parent, outside this content.
        BibleActionModeSubmode.HIGHLIGHT -> {
            // Fills the height with the same arguments as in SELECT, without a summary.
            BibleActionModeControlButtonInlineArea(
                modifier = modifier.fillMaxHeight(),
                buttons = actionButtons,
                expanded = actionButtonsExpanded,
                onExpandedChange = onActionButtonsExpandedChange,
                onConfigure = onActionButtonsConfigure,
                onButtonClick = onActionButtonClick,
                onButtonLongClick = onActionButtonLongClick,
                onInlineButtonIdsChanged = onInlineActionButtonIdsChanged,
            )
        }

        // UNDERLINE uses the same inline button area as HIGHLIGHT; its type and colour dropdowns
        // also come from the parent.
        BibleActionModeSubmode.UNDERLINE -> {
            // Identical call to the HIGHLIGHT branch.
            BibleActionModeControlButtonInlineArea(
                modifier = modifier.fillMaxHeight(),
                buttons = actionButtons,
                expanded = actionButtonsExpanded,
                onExpandedChange = onActionButtonsExpandedChange,
                onConfigure = onActionButtonsConfigure,
                onButtonClick = onActionButtonClick,
                onButtonLongClick = onActionButtonLongClick,
                onInlineButtonIdsChanged = onInlineActionButtonIdsChanged,
            )
        }

        // ERASE has no buttons in the middle, only a one-line hint.
        BibleActionModeSubmode.ERASE -> {
            // The modifier from the parent carries the weight, so the hint fills the middle.
            ActionModeHintText(
                modifier = modifier,
                text = stringResource(Res.string.bible_action_mode_erase_hint),
            )
        }

        // REMARK likewise shows only its hint text.
        BibleActionModeSubmode.REMARK -> {
            // Same layout as the erase hint, with different text.
            ActionModeHintText(
                modifier = modifier,
                text = stringResource(Res.string.bible_action_mode_remark_hint),
            )
        }

        // Empty branch: in TTS the parent composes TtsActionModeHeader instead of this function.
        BibleActionModeSubmode.TTS -> Unit
    }
}

// Text-to-speech action mode header: the position label, the play/stop button with its
// long-press menu, the rate stepper and the optional repeat button.
@Composable
private fun TtsActionModeHeader(
    positionLabel: String,
    speaking: Boolean,
    repeat: Boolean,
    showRepeat: Boolean,
    rate: Float,
    playLongPressMenu: BibleTtsPlayLongPressMenuProps,
    onPlayStopClick: () -> Unit,
    onRepeatClick: () -> Unit,
    onRateDelta: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local state: a long press on play sets it true, and dismissal or the edit-language action
    // sets it false.
    var playMenuExpanded by remember { mutableStateOf(false) }
    // Window bounds of the play button, used to anchor the long-press menu.
    var playButtonBoundsInWindow by remember { mutableStateOf<Rect?>(null) }
    // Order in the row: position label, a weighted box that centres play/stop, the rate stepper,
    // then the repeat button when shown.
    Row(
        modifier = modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Extra medium padding at the start and small padding at the end separate the label from
        // the bar edge and from the play box.
        TtsCurrentPositionLabel(
            text = positionLabel,
            modifier = Modifier.padding(
                start = UiDimensions.spaceMd,
                end = UiDimensions.spaceSm,
            ),
        )
        // The box takes the leftover width and centres the play button in it, so the button moves
        // as the label width changes.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // One button with one click callback, whatever the state; the caller decides whether
            // the click starts or stops playback.
            ActionModeHeaderIconButton(
                imageVector = if (speaking) {
                    // Shown while speaking.
                    FenvoVanIcons.stop
                } else {
                    // Shown while not speaking.
                    FenvoVanIcons.playDot
                },
                contentDescription = stringResource(Res.string.bible_action_mode_action_play_stop),
                onClick = onPlayStopClick,
                onLongClick = { playMenuExpanded = true },
                onBoundsInWindowChanged = { playButtonBoundsInWindow = it },
                longPressText = longTouchTipText(Res.string.tip_long_touch_playback_options),
                tint = windowControlStyleColors().primaryActionForeground,
            )
        }
        // The stepper only reports deltas; the shown rate changes when the caller passes a new
        // rate back in.
        TtsRateStepper(rate = rate, onRateDelta = onRateDelta)
        // The parent passes hasSelection() as showRepeat, so repeat appears only when verses are
        // selected.
        if (showRepeat) {
            // Normal interface colours, used to invert the repeat button when it is active.
            val normalColors = interfaceStyleColors()
            // Active repeat draws the normal foreground on a filled circle of the normal
            // background. Inactive repeat draws the primary action colour on a transparent
            // background, which adds no background modifier.
            ActionModeHeaderIconButton(
                imageVector = if (repeat) {
                    // The active variant of the laps icon marks repeat as on.
                    FenvoVanIcons.activeVariant(FenvoVanIcons.laps)
                } else {
                    // The plain laps icon marks repeat as off.
                    FenvoVanIcons.laps
                },
                contentDescription = stringResource(Res.string.bible_action_mode_action_repeat),
                onClick = onRepeatClick,
                tint = if (repeat) normalColors.foreground else windowControlStyleColors().primaryActionForeground,
                background = if (repeat) normalColors.background else Color.Transparent,
            )
        }
    }
    // Composed outside the Row, as a sibling, with zIndex 4 so it draws above lower siblings. Its
    // anchor is null until the play button has been laid out. Only onEditLanguage also closes the
    // menu; the other callbacks go straight through.
    BibleTtsLongPressMenu(
        expanded = playMenuExpanded,
        anchorBoundsInWindow = playButtonBoundsInWindow,
        showEngineSelection = playLongPressMenu.showEngineSelection,
        showVoiceSelection = playLongPressMenu.showVoiceSelection,
        engineName = playLongPressMenu.engineName,
        voiceName = playLongPressMenu.voiceName,
        languageSummary = playLongPressMenu.languageSummary,
        submenuData = playLongPressMenu.submenuData,
        onDismissRequest = { playMenuExpanded = false },
        onPrepareSubmenuData = playLongPressMenu.onPrepareSubmenuData,
        onSelectEngine = playLongPressMenu.onSelectEngine,
        onSelectVoice = playLongPressMenu.onSelectVoice,
        onEditLanguage = {
            playMenuExpanded = false
            playLongPressMenu.onEditLanguage()
        },
        onLimitDuration = playLongPressMenu.onLimitDuration,
        modifier = Modifier.zIndex(4f),
    )
}

/** Playback position label; shows a dash when [text] is blank. */
@Composable
private fun TtsCurrentPositionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Blank covers whitespace-only text as well as empty text. The em dash is used for both the
    // tooltip and the visible text.
    val labelText = text.ifBlank { "—" }
    // The tooltip repeats the full label, which helps when the visible text is ellipsized at
    // 140dp.
    WindowControlTooltipBox(
        text = labelText,
    ) {
        // The caller's padding is applied before the width cap, so the padding counts inside the
        // 140dp limit.
        Box(
            modifier =
                modifier
                    .widthIn(max = TtsPositionLabelMaxWidth)
                    .height(windowControlsHeightDp()),
            contentAlignment = Alignment.Center,
        ) {
            // One centred line, ellipsized at the end when it overflows.
            Text(
                text = labelText,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = UiDimensions.spaceXs),
            )
        }
    }
}

/**
 * Icon button for the TTS header at window control size. Long-click handling and bounds reporting
 * are optional, and the circle background is drawn only for a non-transparent colour.
 */
@Composable
private fun ActionModeHeaderIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color,
    background: Color = Color.Transparent,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null,
    onBoundsInWindowChanged: ((Rect) -> Unit)? = null,
) {
    // Long press goes through the tip-aware wrapper.
    val touchLongClick = tipAwareLongClick(onLongClick)
    // Without longPressText the tooltip text is empty.
    WindowControlTooltipBox(
        text = longPressText.orEmpty(),
    ) {
        // The background modifier is added only when the colour is not Transparent. Then come the
        // fixed height and width, optional bounds reporting and the combined click handler.
        Box(
            modifier =
                Modifier
                    .then(
                        background
                            .takeIf { it != Color.Transparent }
                            ?.let { Modifier.background(color = it, shape = CircleShape) }
                            ?: Modifier,
                    ).height(windowControlsHeightDp())
                    .width(windowControlButtonWidthDp())
                    .then(
                        if (onBoundsInWindowChanged != null) {
                            // onGloballyPositioned reports the window bounds after layout and
                            // again when they change, which keeps the menu anchor current.
                            Modifier.onGloballyPositioned { onBoundsInWindowChanged(it.boundsInWindow()) }
                        } else {
                            // Without a bounds callback nothing is added, so no positioning
                            // callbacks run.
                            Modifier
                        },
                    ).combinedClickable(
                        onClick = onClick,
                        onLongClick = touchLongClick,
                        onLongClickLabel = longPressText,
                        role = Role.Button,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The contentDescription labels the action for accessibility; the long-press tip is
            // carried separately as the long-click label.
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
    }
}

/**
 * Steps the TTS rate by 0.05 per press without holding the rate itself. For a rate of 4.2 the
 * shown value is 4.00 with increase disabled; what a further delta does to 4.2 is up to the
 * caller.
 */
@Composable
private fun TtsRateStepper(
    rate: Float,
    onRateDelta: (Float) -> Unit,
) {
    // Keep the displayed rate and the button states within the supported range.
    val safeRate = rate.coerceIn(0.05f, 4.0f)
    // Resolved once and shared by both buttons and the value text.
    val colorScheme = windowControlStyleColors()
    // Content description of the decrease button.
    val decreaseDesc = stringResource(Res.string.bible_action_mode_action_rate_down)
    // Content description of the increase button.
    val increaseDesc = stringResource(Res.string.bible_action_mode_action_rate_up)

    // Decrease, value and increase sit side by side with an extra-small gap between them.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // Remembered per onRateDelta, so the click lambda keeps its identity while the callback
        // stays the same.
        val onDecrease = remember(onRateDelta) { { onRateDelta(-0.05f) } }
        // Disabled at the lower bound: at 0.05 the button is off, at 0.10 it is on.
        StepperSquareIconButton(
            onClick = onDecrease,
            imageVector = FenvoVanIcons.remove,
            contentDescription = decreaseDesc,
            enabled = safeRate > 0.05f,
            tint = colorScheme.primaryActionForeground,
            buttonSize = windowControlsHeightDp(),
            buttonWidth = windowControlButtonWidthDp(),
        )
        // Shows the clamped rate, so an incoming 0.01 is shown as "0.05".
        Text(
            text = formatTtsRate(safeRate),
            style = MaterialTheme.typography.labelMedium,
            color = colorScheme.primaryActionForeground,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = TtsRateValueMinWidth),
        )
        // Same keyed remember as the decrease lambda, with the positive delta.
        val onIncrease = remember(onRateDelta) { { onRateDelta(0.05f) } }
        // Disabled once the clamped rate reaches 4.0.
        StepperSquareIconButton(
            onClick = onIncrease,
            imageVector = FenvoVanIcons.add,
            contentDescription = increaseDesc,
            enabled = safeRate < 4.0f,
            tint = colorScheme.primaryActionForeground,
            buttonSize = windowControlsHeightDp(),
            buttonWidth = windowControlButtonWidthDp(),
        )
    }
}

// Formats a TTS rate with a fixed number of decimal places.
private fun formatTtsRate(value: Float): String {
    // Integer arithmetic always gives a dot separator. For example, 1.234 becomes 123 after
    // scaling, then whole 1 and fraction 23, giving "1.23".
    val scaled = (value * TTS_RATE_DISPLAY_SCALE).roundToInt()
    // Integer division keeps the whole part: 0.05 scales to 5 and gives whole 0.
    val whole = scaled / TTS_RATE_DISPLAY_SCALE
    // The remainder holds the hundredths: 5 for 0.05, which is padded to "05" below, giving
    // "0.05".
    val frac = abs(scaled % TTS_RATE_DISPLAY_SCALE)
    // Rounding can carry over: 0.999 scales to 100, giving whole 1, fraction 0 and the text
    // "1.00".
    return "$whole.${frac.toString().padStart(TTS_RATE_DISPLAY_DECIMALS, '0')}"
}

/**
 * Must equal the number of digits in the scale: 2 goes with 100. With a scale of 1000 and 2
 * decimals, fractions of 100 or more would print three digits.
 */
private const val TTS_RATE_DISPLAY_DECIMALS = 2

/**
 * Multiplier that turns the rate into whole hundredths before splitting it into its parts.
 */
private const val TTS_RATE_DISPLAY_SCALE = 100

/**
 * Hint line for submodes without buttons: start-aligned, 8dp of horizontal padding, a single line
 * ellipsized at the end.
 */
@Composable
private fun ActionModeHintText(modifier: Modifier = Modifier, text: String) {
    // The caller's modifier, which carries the weight, comes first, so the hint fills the middle
    // of the bar.
    Box(
        modifier = modifier.fillMaxHeight().padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Uses the window control colours, which inside the bar are the action-mode colours
        // provided at the top.
        Text(
            text = text,
            color = windowControlStyleColors().primaryActionForeground,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Round exit button whose tooltip and content description share one string.
 */
@Composable
private fun ActionModeExitButton(onExit: () -> Unit) {
    // Resolved once for both of its uses.
    val exitLabel = stringResource(Res.string.bible_action_mode_exit_cd)
    // The tooltip shows the same text as the content description.
    WindowControlTooltipBox(text = exitLabel) {
        // Invokes onExit directly; leaving action mode is handled by the caller.
        WindowControlCircleButton(
            onClick = onExit,
            contentDescription = exitLabel,
            imageVector = FenvoVanIcons.menuExit,
            windowControlStyle = true,
        )
    }
}

/**
 * Exhaustive when expression: a new submode is a compile error until it gets a label. The result
 * feeds both the anchor tooltip and the menu items.
 */
fun bibleActionModeSubmodeLabel(submode: BibleActionModeSubmode): StringResource = when (submode) {
    BibleActionModeSubmode.SELECT -> Res.string.bible_action_mode_submode_select
    BibleActionModeSubmode.ERASE -> Res.string.bible_action_mode_submode_erase
    BibleActionModeSubmode.REMARK -> Res.string.bible_action_mode_submode_remark
    BibleActionModeSubmode.HIGHLIGHT -> Res.string.bible_action_mode_submode_highlight
    BibleActionModeSubmode.UNDERLINE -> Res.string.bible_action_mode_submode_underline
    BibleActionModeSubmode.TTS -> Res.string.bible_action_mode_submode_tts
}

/**
 * Exhaustive mapping used both by the anchor icon and by the leading icon of each menu item, so
 * the two always match.
 */
fun bibleActionModeSubmodeIcon(submode: BibleActionModeSubmode): ImageVector = when (submode) {
    BibleActionModeSubmode.SELECT -> FenvoVanIcons.checkBold
    BibleActionModeSubmode.ERASE -> FenvoVanIcons.originalInkEraser
    BibleActionModeSubmode.REMARK -> FenvoVanIcons.originalComment
    BibleActionModeSubmode.HIGHLIGHT -> FenvoVanIcons.imageSearchRoller
    BibleActionModeSubmode.UNDERLINE -> FenvoVanIcons.editLine
    BibleActionModeSubmode.TTS -> FenvoVanIcons.play
}

/**
 * Anchor of the submode dropdown. Both a click and a vertical fling open the menu. The unkeyed
 * remember lambdas are safe to keep because the expanded state object they capture is itself
 * remembered and does not change.
 */
@Composable
private fun ActionSubmodeDropdownBody(
    controlColors: InterfaceStyleColors,
    expanded: MutableState<Boolean>,
    entryFingerCount: Int?,
    currentSubmode: BibleActionModeSubmode,
    label: String,
) {
    // Clipped to the shape with end-only rounded corners before the background is drawn, so the
    // start edge stays square against the bar edge.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .clip(SubmodeDropdownShape)
            .background(controlColors.windowControlChromeBackground)
            .windowControlButtonVerticalFling(remember { { setSubmodeDropdownExpanded(expanded, true) } })
            .nonFocusableClickable(onClick = remember { { setSubmodeDropdownExpanded(expanded, true) } })
            .padding(SubmodeDropdownPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The finger count is omitted when entryFingerCount is null.
        if (entryFingerCount != null) {
            // The count is centred within its 12dp minimum width.
            Text(
                text = entryFingerCount.toString(),
                modifier = Modifier
                    .widthIn(min = SubmodeFingerCountMinWidth)
                    .padding(SubmodeFingerCountPadding),
                color = controlColors.primaryActionForeground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The icon size follows the interface scale, and the label serves as its accessibility
        // name.
        Icon(
            imageVector = bibleActionModeSubmodeIcon(currentSubmode),
            contentDescription = label,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = controlColors.primaryActionForeground,
        )
        // Decorative chevron at a fixed 16dp, with no content description.
        Icon(
            imageVector = FenvoVanIcons.dropdown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = controlColors.primaryActionForeground,
        )
    }
}

/**
 * Closes the menu first, then reports the choice, so the state is already collapsed when the
 * callback runs.
 */
private fun onSubmodeDropdownItemClick(
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    submode: BibleActionModeSubmode,
    expanded: MutableState<Boolean>,
) {
    // Writes through the shared state object held by ActionSubmodeDropdown.
    setSubmodeDropdownExpanded(expanded, false)
    // Reports the same submode even when it is already current; the caller decides what to do with
    // it.
    onSubmodeSelected(submode)
}

/**
 * Leading icon of a menu item, using the same mapping as the anchor and scaled by the interface.
 */
@Composable
private fun ActionSubmodeDropdownItemIcon(submode: BibleActionModeSubmode, menuColors: InterfaceStyleColors) {
    // Decorative, because the item label text follows it.
    Icon(
        imageVector = bibleActionModeSubmodeIcon(submode),
        contentDescription = null,
        modifier = Modifier.size(scaledByInterface(UiDimensions.smallIconSize)),
        tint = menuColors.foreground,
    )
}

/**
 * Item label drawn in normal weight in the menu foreground colour.
 */
@Composable
private fun ActionSubmodeDropdownItemLabel(menuColors: InterfaceStyleColors, itemLabel: String) {
    // Uses the labelLarge style of the Material theme.
    Text(
        text = itemLabel,
        color = menuColors.foreground,
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.labelLarge,
    )
}

// One menu item per available submode; the current one is shown as selected.
@Composable
private fun ColumnScope.actionSubmodeDropdownItems(
    availableSubmodes: List<BibleActionModeSubmode>,
    currentSubmode: BibleActionModeSubmode,
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    expanded: MutableState<Boolean>,
    menuColors: InterfaceStyleColors
) {
    // Items appear in the order returned by availableFor; the current submode is marked selected
    // only if it is in that list.
    for (availableSubmode in availableSubmodes) {
        // Each label is resolved inside the loop, once per item on every composition.
        val itemLabel = stringResource(bibleActionModeSubmodeLabel(availableSubmode))
        // menuExpanded passes the current value of the shared state to each item.
        InterfaceComboBoxMenuItem(
            selected = availableSubmode == currentSubmode,
            onClick = { onSubmodeDropdownItemClick(onSubmodeSelected, availableSubmode, expanded) },
            menuExpanded = expanded.value,
            leadingIcon = { ActionSubmodeDropdownItemIcon(availableSubmode, menuColors) },
            text = { ActionSubmodeDropdownItemLabel(menuColors, itemLabel) }
        )
    }
}

// Accepts a string and does nothing.
private fun ignoreSelectionSummary(text: String) = Unit

// Clickable summary of the selection; a dash is shown when the summary is blank.
@Composable
private fun selectionSummaryContent(selectionSummary: String, onSelectionSummaryClick: () -> Unit) {
    // Fills its slot, and is clickable only when the summary is not blank, so the dash placeholder
    // ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .nonFocusableClickable(enabled = selectionSummary.isNotBlank(), onClick = onSelectionSummaryClick)
            .padding(start = 4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The dash shows for blank text; longer summaries are ellipsized on one line.
        Text(
            text = selectionSummary.ifBlank { "—" },
            color = windowControlStyleColors().primaryActionForeground,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Stores the new bounds in the state object given to it.
 */
private fun ttsPlayButtonBoundsChanged(playButtonBoundsInWindow: MutableState<Rect>, bounds: Rect) {
    // Replaces the previous rectangle with each call.
    playButtonBoundsInWindow.value = bounds
}

/**
 * Closes the menu before running the edit-language action.
 */
private fun ttsPlayMenuEditLanguage(
    playLongPressMenu: BibleTtsPlayLongPressMenuProps,
    playMenuExpanded: MutableState<Boolean>
) {
    // The state is cleared first.
    playMenuExpanded.value = false
    // Called only after the menu state has been set to false.
    playLongPressMenu.onEditLanguage.invoke()
}

// Single-line label of the current TTS position, limited in width.
@Composable
private fun ttsCurrentPositionLabelContent(modifier: Modifier, label: String) {
    // One line capped at 140dp and ellipsized, in the primary action colour.
    Text(
        text = label,
        modifier = modifier.widthIn(max = TtsPositionLabelMaxWidth),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = windowControlStyleColors().primaryActionForeground,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Shared setter used by the anchor's click and fling handlers and by the item click helper.
 */
private fun setSubmodeDropdownExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    // Writing the value recomposes readers of this state, such as the menu's expanded flag.
    expanded.value = value
}
