/*
 * Shows a dialog for starting Bible text-to-speech with an automatic stop, either after a number
 * of chapters or after a time limit. BibleTtsAutoOffDialog keeps the choices in remembered state
 * and switches between three phases: the main limitation screen, a wall-clock "until" picker and a
 * duration picker. Only the main screen edits the chapter count and the always-limit flag, while
 * the two pickers turn a chosen time into whole minutes. All three start paths report chapters,
 * mode, minutes and the flag through the same onConfirm callback, and dismissing a picker goes
 * back to the main screen instead of closing.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.WallClockTimePickerDialog
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDurationDialog
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownMath
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownWallClock
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_duration
import ua.fenvovan.mp.shared.generated.resources.button_start
import ua.fenvovan.mp.shared.generated.resources.button_until
import ua.fenvovan.mp.shared.generated.resources.check_box_limit_number_of_chapters_on_regular_start_of_tts
import ua.fenvovan.mp.shared.generated.resources.label_bible_tts_limitation
import ua.fenvovan.mp.shared.generated.resources.label_by_time_then_until_chapter_end
import ua.fenvovan.mp.shared.generated.resources.label_countdown_end_entry
import ua.fenvovan.mp.shared.generated.resources.label_number_of_chapters
import ua.fenvovan.mp.shared.generated.resources.title_countdown
import ua.fenvovan.mp.shared.generated.resources.title_start_bible_tts_with_duration_limit

/**
 * Lower bound on the width of each end-aligned action button, so buttons with short labels still
 * line up at the same minimum width.
 */
private val ClassicStartButtonMinWidth = 150.dp

/**
 * Confirming changes no state here, so the dialog stays shown until the caller stops composing it.
 * Only onDismiss from the main screen reaches the caller's dismiss handler.
 */
@Composable
fun BibleTtsAutoOffDialog(
    numChapters: Int,
    minutes: Int,
    defaultInMinutes: Boolean,
    alwaysLimitOnRegularStart: Boolean,
    onConfirm: (numChapters: Int, inMinutes: Boolean, minutes: Int, alwaysLimitOnRegularStart: Boolean) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The phase, mode, count and flag live in remember, so they keep their values across
    // recomposition and are seeded from the parameters only when this composable enters
    // composition.
    var phase by remember { mutableStateOf(BibleTtsAutoOffPickerPhase.Main) }
    var inMinutes by remember { mutableStateOf(defaultInMinutes) }
    // The incoming count is clamped to the allowed range: for example, 0 becomes 1 and 80 becomes
    // 50.
    var chapters by remember { mutableStateOf(numChapters.coerceIn(MIN_CHAPTERS, MAX_CHAPTERS)) }
    var alwaysLimit by remember { mutableStateOf(alwaysLimitOnRegularStart) }
    // Floored at 1, so 0 or a negative value becomes 1. It seeds both pickers and is also sent
    // unchanged as the minutes argument when starting by chapters.
    val initialMinutes = minutes.coerceAtLeast(1)

    when (phase) {
        BibleTtsAutoOffPickerPhase.Main -> {
            // Turning the always-limit flag on forces chapter mode. The Until and Duration buttons
            // set minutes mode before switching phase, so returning from a picker shows the time
            // option selected.
            MainLimitationDialog(
                inMinutes = inMinutes,
                chapters = chapters,
                alwaysLimit = alwaysLimit,
                onInMinutesChange = { inMinutes = it },
                onChaptersChange = { chapters = it.coerceIn(MIN_CHAPTERS, MAX_CHAPTERS); inMinutes = false },
                onAlwaysLimitChange = {
                    alwaysLimit = it
                    if (it) inMinutes = false
                },
                onStartChapters = {
                    onConfirm(chapters, false, initialMinutes, alwaysLimit)
                },
                onOpenUntil = {
                    inMinutes = true
                    phase = BibleTtsAutoOffPickerPhase.Until
                },
                onOpenDuration = {
                    inMinutes = true
                    phase = BibleTtsAutoOffPickerPhase.Duration
                },
                onDismiss = onDismiss,
                modifier = modifier,
            )
        }
        BibleTtsAutoOffPickerPhase.Until -> {
            // The current time is read each time this phase recomposes, so the suggested end time
            // follows the clock while the picker is open.
            val nowMs = Clock.System.now().toEpochMilliseconds()
            val (nowH, nowM) = NotesCountdownWallClock.localHourMinute(nowMs)
            // Derives the picker's starting hour and minute from the current local time and
            // initialMinutes.
            val (initialHour, initialMin) = NotesCountdownMath.initialUntilHourMinute(nowH, nowM, initialMinutes)
            // On confirm, the clock is read again so the duration runs from the moment of the
            // click, not from when the picker opened. The result is floored at 1, so an end time
            // that yields zero or fewer minutes still starts a one-minute limit.
            WallClockTimePickerDialog(
                title = stringResource(Res.string.title_countdown),
                message = stringResource(Res.string.label_countdown_end_entry),
                initialHour = initialHour,
                initialMinute = initialMin,
                onConfirm = { hour, minute ->
                    val clickMs = Clock.System.now().toEpochMilliseconds()
                    val endMs = NotesCountdownWallClock.epochMsTodayAt(hour, minute, clickMs)
                    val duration = NotesCountdownMath.durationMinutesBetween(clickMs, endMs).coerceAtLeast(1)
                    onConfirm(chapters, true, duration, alwaysLimit)
                },
                onDismiss = { phase = BibleTtsAutoOffPickerPhase.Main },
            )
        }
        BibleTtsAutoOffPickerPhase.Duration -> {
            // Splits initialMinutes into hours and minutes for the picker's two fields.
            val (initialH, initialM) = NotesCountdownMath.durationHoursAndMinutes(initialMinutes)
            // The chosen parts are recombined into total minutes, for example 1 hour and 30
            // minutes give 90. Choosing 0 and 0 is floored to 1 minute.
            NotesCountdownDurationDialog(
                initialHours = initialH,
                initialMinutes = initialM,
                onStart = { hours, minutesPart ->
                    val duration = (hours * 60 + minutesPart).coerceAtLeast(1)
                    onConfirm(chapters, true, duration, alwaysLimit)
                },
                onDismiss = { phase = BibleTtsAutoOffPickerPhase.Main },
            )
        }
    }
}

/**
 * Stateless screen: every value arrives as a parameter, and every change goes back through a
 * callback, which the parent applies to its remembered state.
 */
@Composable
private fun MainLimitationDialog(
    inMinutes: Boolean,
    chapters: Int,
    alwaysLimit: Boolean,
    onInMinutesChange: (Boolean) -> Unit,
    onChaptersChange: (Int) -> Unit,
    onAlwaysLimitChange: (Boolean) -> Unit,
    onStartChapters: () -> Unit,
    onOpenUntil: () -> Unit,
    onOpenDuration: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // Chapter controls, the always-limit checkbox and the Start button are enabled only in this
    // mode, while Until and Duration are enabled only in the opposite one.
    val chaptersMode = !inMinutes

    StandardDialog(onDismissRequest = onDismiss, modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(UiDimensions.space2xl),
        ) {
            StandardDialogTitle(text = stringResource(Res.string.title_start_bible_tts_with_duration_limit))
            Text(
                text = stringResource(Res.string.label_bible_tts_limitation).trim(),
                color = colors.foreground,
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceMd))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole label row is the clickable radio target with a radio role. The
                // RadioButton gets a null onClick, so only the row handles clicks and
                // accessibility services see one control.
                Row(
                    modifier = Modifier.selectable(
                        selected = chaptersMode,
                        role = Role.RadioButton,
                        onClick = { onInMinutesChange(false) },
                    ),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Drops the enforced minimum touch size around the radio so it does not add
                    // padding inside the row, which already supplies the touch target.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        RadioButton(
                            selected = chaptersMode,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(
                                selectedColor = colors.primaryActionBackground,
                                unselectedColor = colors.separator,
                            ),
                        )
                    }
                    Text(
                        text = stringResource(Res.string.label_number_of_chapters),
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.foreground,
                    )
                }
                // Steppers are disabled at the range bounds and in minutes mode. The parent clamps
                // again, so a stray event cannot move the count out of range.
                StepperValueControls(
                    valueText = chapters.toString(),
                    onDecrement = { onChaptersChange(chapters - 1) },
                    onIncrement = { onChaptersChange(chapters + 1) },
                    canDecrement = chaptersMode && chapters > MIN_CHAPTERS,
                    canIncrement = chaptersMode && chapters < MAX_CHAPTERS,
                )
            }

            Spacer(modifier = Modifier.height(UiDimensions.spaceSm))
            // Shown unchecked in minutes mode, but the stored flag is kept. Switching back to
            // chapters restores it, and the time pickers still pass the stored value to onConfirm.
            SettingsCheckboxRow(
                checked = chaptersMode && alwaysLimit,
                label = stringResource(Res.string.check_box_limit_number_of_chapters_on_regular_start_of_tts).trim(),
                enabled = chaptersMode,
                onCheckedChange = onAlwaysLimitChange,
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
            // Starts immediately with the current chapter count. This path has no picker phase.
            EndAlignedActionButton(
                enabled = chaptersMode,
                text = stringResource(Res.string.button_start),
                onClick = onStartChapters,
            )

            // The extra gap visually separates the chapter group from the time group below.
            Spacer(modifier = Modifier.height(UiDimensions.spaceXl + UiDimensions.spaceSm))
            // Selecting this row only switches the mode; a time is picked through the Until or
            // Duration buttons.
            SettingsRadioRow(
                selected = inMinutes,
                label = stringResource(Res.string.label_by_time_then_until_chapter_end).trim(),
                onClick = { onInMinutesChange(true) },
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
            // Opens the wall-clock picker, where the stop time is given as an hour and minute.
            EndAlignedActionButton(
                enabled = inMinutes,
                text = stringResource(Res.string.button_until),
                onClick = onOpenUntil,
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
            // Opens the duration picker, where the limit is given as hours and minutes.
            EndAlignedActionButton(
                enabled = inMinutes,
                text = stringResource(Res.string.button_duration),
                onClick = onOpenDuration,
            )
        }
    }
}

/**
 * Wraps the primary button in a full-width box so it can sit at the trailing edge with the shared
 * minimum width, whatever the layout direction.
 */
@Composable
private fun EndAlignedActionButton(
    enabled: Boolean,
    text: String,
    onClick: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        PrimaryActionButton(
            enabled = enabled,
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .widthIn(min = ClassicStartButtonMinWidth),
        ) {
            Text(text)
        }
    }
}

/**
 * Inclusive bounds for the chapter count, used both by the clamping in the parent and by the
 * stepper enable checks.
 */
private const val MIN_CHAPTERS = 1
private const val MAX_CHAPTERS = 50
