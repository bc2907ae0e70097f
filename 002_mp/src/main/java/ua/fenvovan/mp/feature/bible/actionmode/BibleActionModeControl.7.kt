package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlCircleButton
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_exit_cd
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_erase
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_highlight
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_remark
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_select
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_tts
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_submode_underline

// Formats a TTS rate with a fixed number of decimal places.
private fun formatTtsRate(value: Float): String {
    // Rounds to hundredths first, so 1.255 becomes 126 and then "1.26"; whole and fraction are
    // then split from one integer so they always agree.
    val scaled = (value * TTS_RATE_DISPLAY_SCALE).roundToInt()
    val whole = scaled / TTS_RATE_DISPLAY_SCALE
    // Kotlin's % keeps the dividend's sign, so abs keeps a minus sign out of the fraction digits.
    val frac = abs(scaled % TTS_RATE_DISPLAY_SCALE)
    // Padding keeps leading zeros in the fraction: 0.05 gives scaled 5 and "0.05", not "0.5".
    return "$whole.${frac.toString().padStart(TTS_RATE_DISPLAY_DECIMALS, '0')}"
}

/**
 * Must equal the number of zeros in TTS_RATE_DISPLAY_SCALE, or the padded fraction shows the wrong
 * digits.
 */
private const val TTS_RATE_DISPLAY_DECIMALS = 2

private const val TTS_RATE_DISPLAY_SCALE = 100

@Composable
private fun ActionModeHintText(modifier: Modifier = Modifier, text: String) {
    Box(
        modifier = modifier.fillMaxHeight().padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = windowControlStyleColors().primaryActionForeground,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ActionModeExitButton(onExit: () -> Unit) {
    // One string serves as both the tooltip and the accessibility description.
    val exitLabel = stringResource(Res.string.bible_action_mode_exit_cd)
    WindowControlTooltipBox(tooltipText = exitLabel) {
        WindowControlCircleButton(
            onClick = onExit,
            contentDescription = exitLabel,
            imageVector = FenvoVanIcons.exit,
            windowControlStyle = true,
        )
    }
}

/**
 * This when covers every submode with no else branch, so a new submode fails to compile until it
 * gets a label.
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
 * Like the label mapping, every submode needs an icon here.
 */
fun bibleActionModeSubmodeIcon(submode: BibleActionModeSubmode): ImageVector = when (submode) {
    BibleActionModeSubmode.SELECT -> FenvoVanIcons.checkBold
    BibleActionModeSubmode.ERASE -> FenvoVanIcons.originalInkEraser
    BibleActionModeSubmode.REMARK -> FenvoVanIcons.originalComment
    BibleActionModeSubmode.HIGHLIGHT -> FenvoVanIcons.imageSearchRoller
    BibleActionModeSubmode.UNDERLINE -> FenvoVanIcons.editLine
    BibleActionModeSubmode.TTS -> FenvoVanIcons.play
}
