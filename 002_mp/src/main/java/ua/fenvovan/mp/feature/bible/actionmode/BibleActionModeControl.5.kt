package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.bible.tts.BibleTtsLongPressMenu
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_play_stop
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_repeat
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_playback_options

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
    // Only a long click on the play button sets this. Dismissal or an action clears it.
    var playMenuExpanded by remember { mutableStateOf(false) }
    // Window bounds of the play button, used to anchor the long-press menu.
    var playButtonBoundsInWindow by remember { mutableStateOf<Rect?>(null) }
    Row(
        modifier = modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TtsCurrentPositionLabel(
            label = positionLabel,
            modifier = Modifier.padding(
                start = UiDimensions.spaceMd,
                end = UiDimensions.spaceSm,
            ),
        )
        // The weighted Box takes all width left over by the label, stepper and repeat button, so
        // the play button sits centred in that gap. When the repeat button is hidden, the Box
        // absorbs its width too.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // One button serves both play and stop. The icon follows `speaking`, and the click
            // goes to the same callback either way.
            ActionModeHeaderIconButton(
                icon = if (speaking) {
                    FenvoVanIcons.stop
                } else {
                    FenvoVanIcons.playDot
                },
                contentDescription = stringResource(Res.string.bible_action_mode_action_play_stop),
                onClick = onPlayStopClick,
                onLongClick = { playMenuExpanded = true },
                onBoundsChanged = { playButtonBoundsInWindow = it },
                tip = longTouchTipText(Res.string.tip_long_touch_playback_options),
                tint = windowControlStyleColors().primaryActionForeground,
            )
        }
        TtsRateStepper(rate = rate, onRateDelta = onRateDelta)
        if (showRepeat) {
            // When repeat is on, the button switches to the normal interface foreground and
            // background, setting it apart from the transparent window-control style used when it
            // is off.
            val normalColors = interfaceStyleColors()
            ActionModeHeaderIconButton(
                icon = if (repeat) {
                    FenvoVanIcons.activeVariant(FenvoVanIcons.laps)
                } else {
                    FenvoVanIcons.laps
                },
                contentDescription = stringResource(Res.string.bible_action_mode_action_repeat),
                onClick = onRepeatClick,
                tint = if (repeat) normalColors.foreground else windowControlStyleColors().primaryActionForeground,
                background = if (repeat) normalColors.background else Color.Transparent,
            )
        }
    }
    // The menu is a sibling of the Row, not a child, and is positioned from the play button's
    // window bounds rather than by layout. zIndex(4f) keeps it drawn above siblings with a lower
    // zIndex.
    BibleTtsLongPressMenu(
        expanded = playMenuExpanded,
        anchorBounds = playButtonBoundsInWindow,
        showEngineSelection = playLongPressMenu.showEngineSelection,
        showVoiceSelection = playLongPressMenu.showVoiceSelection,
        engineName = playLongPressMenu.engineName,
        voiceName = playLongPressMenu.voiceName,
        languageSummary = playLongPressMenu.languageSummary,
        submenuData = playLongPressMenu.submenuData,
        onDismiss = { playMenuExpanded = false },
        onPrepareSubmenuData = playLongPressMenu.onPrepareSubmenuData,
        onSelectEngine = playLongPressMenu.onSelectEngine,
        onSelectVoice = playLongPressMenu.onSelectVoice,
        onAction = {
            playMenuExpanded = false
            playLongPressMenu.onAction()
        },
        modifier = Modifier.zIndex(4f),
    )
}
