/*
 * Drives the keep-screen-on flag from user activity: each interaction passed to
 * AutomaticScreenOffInteraction bumps a counter that restarts a timed effect, which holds the flag
 * on for the profile's keep-awake duration and then clears it. Interactions reach the composable
 * through the one listener it registers, fed by the modifier's pointer and key events, platform
 * interaction and the return to foreground. Moving to background clears the flag.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

import kotlinx.coroutines.delay

import ua.fenvovan.mp.app.ObserveAppBecameForeground
import ua.fenvovan.mp.app.ObserveAppMovedToBackground
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff

/**
 * Reports a user interaction, restarting the keep-awake timer.
 */
fun notifyAutomaticScreenOffUserInteraction() {
    AutomaticScreenOffInteraction.notifyInteraction()
}

/**
 * Keeps the screen on while the app is in foreground, for the duration given by [settings].
 * Resets the inactivity timer on platform-level user interaction.
 */
@Composable
fun ApplyAutomaticScreenOff(settings: AutomaticScreenOff) {
    if (!supportsAutomaticScreenOff()) {
        ApplyKeepScreenOn(false)
        return
    }

    // Each increment changes a key of the effect below, so the running timer is cancelled and
    // started again.
    val interactionEpoch = remember { mutableIntStateOf(0) }
    val inForeground = remember { mutableStateOf(true) }
    // The listener is registered once, so rememberUpdatedState lets it call the latest lambda.
    val noteInteraction = rememberUpdatedState {
        interactionEpoch.intValue += 1
    }

    DisposableEffect(Unit) {
        val listener: () -> Unit = { noteInteraction.value() }
        AutomaticScreenOffInteraction.listener = listener
        onDispose {
            // Clears the listener only if no newer composition has replaced it, so a late dispose
            // leaves the active listener attached.
            if (AutomaticScreenOffInteraction.listener === listener) {
                AutomaticScreenOffInteraction.listener = null
            }
        }
    }

    ObserveAppBecameForeground {
        inForeground.value = true
        AutomaticScreenOffInteraction.notifyInteraction()
    }
    ObserveAppMovedToBackground {
        inForeground.value = false
    }

    ObservePlatformUserInteraction {
        AutomaticScreenOffInteraction.notifyInteraction()
    }

    val keepAwakeMs = remember(settings) { settings.keepAwakeDurationMs() }
    val keepOn = remember { mutableStateOf(false) }

    // With 30000 ms, an interaction at 20 s cancels the pending delay and keeps the screen on
    // until 50 s.
    LaunchedEffect(keepAwakeMs, interactionEpoch.intValue, inForeground.value) {
        if (!inForeground.value) {
            keepOn.value = false
            return@LaunchedEffect
        }
        if (keepAwakeMs == null) {
            keepOn.value = false
            return@LaunchedEffect
        }
        // Long.MAX_VALUE keeps the screen on with no timeout.
        if (keepAwakeMs == Long.MAX_VALUE) {
            keepOn.value = true
            return@LaunchedEffect
        }
        keepOn.value = true
        delay(keepAwakeMs)
        keepOn.value = false
    }

    ApplyKeepScreenOn(keepOn.value)
}

fun Modifier.automaticScreenOffUserInteraction(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before children do, and the event is not consumed.
                awaitPointerEvent(PointerEventPass.Initial)
                AutomaticScreenOffInteraction.notifyInteraction()
            }
        }
    }.onPreviewKeyEvent {
        AutomaticScreenOffInteraction.notifyInteraction()
        // Returning false lets the key event continue to its normal handlers.
        false
    }
