package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_beginning_of_chapter_or_previous_chapter
import ua.fenvovan.mp.shared.generated.resources.action_navigate_backward
import ua.fenvovan.mp.shared.generated.resources.action_navigate_forward
import ua.fenvovan.mp.shared.generated.resources.action_next_book
import ua.fenvovan.mp.shared.generated.resources.action_next_chapter
import ua.fenvovan.mp.shared.generated.resources.action_next_verse
import ua.fenvovan.mp.shared.generated.resources.action_none
import ua.fenvovan.mp.shared.generated.resources.action_previous_book
import ua.fenvovan.mp.shared.generated.resources.action_previous_verse
import ua.fenvovan.mp.shared.generated.resources.item_navigation_history
import ua.fenvovan.mp.shared.generated.resources.item_no_action
import ua.fenvovan.mp.shared.generated.resources.item_screen_back
import ua.fenvovan.mp.shared.generated.resources.item_screen_forward
import kotlin.math.roundToInt

@Composable
private fun TtsPauseBetweenUnitsStepper(
    pauseMs: Int,
    label: androidx.compose.ui.text.AnnotatedString,
    onSecondsChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Integer division drops partial seconds, so 2500 ms shows as 2. The callback receives
    // seconds, not milliseconds, held within 0..60.
    val seconds = (pauseMs / 1000).coerceIn(0, 60)
    SettingStepperRow(
        value = seconds.toString(),
        onDecrement = remember(onSecondsChange, seconds) { { onSecondsChange((seconds - 1).coerceAtLeast(0)) } },
        onIncrement = remember(onSecondsChange, seconds) { { onSecondsChange((seconds + 1).coerceAtMost(60)) } },
        canDecrement = seconds > 0,
        canIncrement = seconds < 60,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        labelContent = { TtsPauseBetweenUnitsLabel(colors, label) },
        trailingContent = { TtsPauseBetweenUnitsSuffix(colors) },
        textStyle = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun TtsAutoOffChaptersStepper(
    chapters: Int,
    label: androidx.compose.ui.text.AnnotatedString,
    onChaptersChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Out-of-range input is clamped only for display. The stored value changes only when a step
    // fires.
    val clamped = chapters.coerceIn(1, 99)
    SettingStepperRow(
        value = clamped.toString(),
        onDecrement = remember(onChaptersChange, clamped) { { onChaptersChange((clamped - 1).coerceAtLeast(1)) } },
        onIncrement = remember(onChaptersChange, clamped) { { onChaptersChange((clamped + 1).coerceAtMost(99)) } },
        canDecrement = clamped > 1,
        canIncrement = clamped < 99,
        modifier = Modifier
            .padding(horizontal = dialogHorizontalPadding())
            .padding(start = UiDimensions.settingsBinaryControlLabelInset),
        labelContent = { TtsAutoOffChaptersLabel(colors, label) },
        textStyle = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun TtsAutoOffMinutesStepper(
    minutes: Int,
    label: androidx.compose.ui.text.AnnotatedString,
    onMinutesChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Allowed range is 1..600 minutes. Both buttons disable at the ends, and each step is clamped
    // again.
    val clamped = minutes.coerceIn(1, 600)
    SettingStepperRow(
        value = clamped.toString(),
        onDecrement = remember(onMinutesChange, clamped) { { onMinutesChange((clamped - 1).coerceAtLeast(1)) } },
        onIncrement = remember(onMinutesChange, clamped) { { onMinutesChange((clamped + 1).coerceAtMost(600)) } },
        canDecrement = clamped > 1,
        canIncrement = clamped < 600,
        modifier = Modifier
            .padding(horizontal = dialogHorizontalPadding())
            .padding(start = UiDimensions.settingsBinaryControlLabelInset),
        labelContent = { TtsAutoOffMinutesLabel(colors, label) },
        textStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Rounds to a fixed number of places without platform formatters. For example, 0.05 with 2 places
 * gives multiplier 100 and scaled 5, which pads to "0.05". A value of 2.25 with 1 place gives
 * scaled 23 (roundToInt rounds halves up), so the result is "2.3". roundToInt throws on NaN.
 */
private fun formatTtsDecimal(value: Float, decimalPlaces: Int): String {
    // Zero or negative places give a plain rounded integer with no decimal point.
    if (decimalPlaces <= 0) {
        return value.roundToInt().toString()
    }
    // Multiplier is 10^decimalPlaces in Int, so more than 9 places overflows.
    var multiplier = 1
    repeat(decimalPlaces) { multiplier *= 10 }
    val scaled = (value * multiplier).roundToInt()
    val integerPart = scaled / multiplier
    // % keeps the sign of scaled, so abs keeps a minus sign out of the fraction digits.
    val fractionPart = kotlin.math.abs(scaled % multiplier)
    val fraction = fractionPart.toString().padStart(decimalPlaces, '0')
    return integerPart.toString() + "." + fraction
}

/**
 * Exhaustive when, so a new enum constant fails to compile until it gets a label.
 */
private fun ScreenQuarterTapAction.labelRes(): StringResource {
    return when (this) {
        ScreenQuarterTapAction.NONE -> Res.string.item_no_action
        ScreenQuarterTapAction.NEXT_VERSE -> Res.string.action_next_verse
        ScreenQuarterTapAction.PREVIOUS_VERSE -> Res.string.action_previous_verse
        ScreenQuarterTapAction.SCREEN_FORWARD -> Res.string.item_screen_forward
        ScreenQuarterTapAction.SCREEN_BACK -> Res.string.item_screen_back
    }
}

private fun HorizontalSwipeAction.labelRes(): StringResource {
    return when (this) {
        // NONE uses action_none here but item_no_action for screen-quarter taps.
        HorizontalSwipeAction.NONE -> Res.string.action_none
        HorizontalSwipeAction.NEXT_VERSE -> Res.string.action_next_verse
        HorizontalSwipeAction.PREVIOUS_VERSE -> Res.string.action_previous_verse
        HorizontalSwipeAction.NEXT_CHAPTER -> Res.string.action_next_chapter
        HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER -> Res.string.action_beginning_of_chapter_or_previous_chapter
        HorizontalSwipeAction.NEXT_BOOK -> Res.string.action_next_book
        HorizontalSwipeAction.PREVIOUS_BOOK -> Res.string.action_previous_book
        HorizontalSwipeAction.NAVIGATE_BACK -> Res.string.action_navigate_backward
        HorizontalSwipeAction.NAVIGATE_FORWARD -> Res.string.action_navigate_forward
        HorizontalSwipeAction.NAVIGATION_HISTORY -> Res.string.item_navigation_history
    }
}
