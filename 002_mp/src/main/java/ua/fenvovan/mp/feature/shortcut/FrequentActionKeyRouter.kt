/*
 * Routes workspace key presses and mouse side-button presses to frequent actions. A key-down event
 * becomes a chord string through ComposeKeyChord, is filtered, and is then handed to
 * FrequentActionDispatcher along with the shortcut map and the TTS speaking flag.
 * frequentActionKeyRouter runs this in the preview pass, before children see the event.
 * workspaceFrequentActionKeySink adds three things on top of the router: a focus requester that
 * pulls focus back to the sink, a lookup of the sink's own focus state, and a pointer handler for
 * the back and forward buttons. Plain navigation chords are only routed while the sink itself
 * holds focus.
 */
package ua.fenvovan.mp.feature.shortcut

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isForwardPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults

/**
 * Returns true only when the dispatcher handles the chord. Every early false lets the event
 * continue to its normal target.
 */
fun dispatchFrequentActionKeyEvent(
    event: KeyEvent,
    shortcuts: Map<FrequentAction, List<String>>,
    ttsSpeaking: Boolean,
    handler: FrequentActionHandler,
    plainNavigationKeysAllowed: Boolean = true,
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    val chord = ComposeKeyChord.fromKeyEvent(event)
    if (chord.isEmpty()) return false
    // When plain navigation keys are disallowed, those chords fall through to whatever child holds
    // focus.
    if (!plainNavigationKeysAllowed && FrequentActionDefaults.isPlainNavigationChord(chord)) return false
    // Volume, menu and search keys are never treated as shortcuts.
    if (FrequentActionDefaults.isVolumeChord(chord)) return false
    // Covers the bare key and any chord whose last hyphen-separated part is MENU or SEARCH.
    if (
        chord == "MENU" ||
        chord == "SEARCH" ||
        chord.endsWith("-MENU") ||
        chord.endsWith("-SEARCH")
    ) {
        return false
    }
    return FrequentActionDispatcher.dispatch(chord, shortcuts, ttsSpeaking, handler)
}

/**
 * Passes the chord of a key-down event to [FrequentActionHardwareKeyBridge].
 */
fun dispatchFrequentActionHardwareKeyEvent(event: KeyEvent): Boolean {
    // Only key-up and similar events are filtered here; empty and reserved chords still reach the
    // bridge.
    if (event.type != KeyEventType.KeyDown) return false
    return FrequentActionHardwareKeyBridge.dispatch(ComposeKeyChord.fromKeyEvent(event))
}

/**
 * Workspace shortcut router: intercepts key events before children see them and dispatches
 * matching chords to [handler].
 */
fun Modifier.frequentActionKeyRouter(
    shortcuts: Map<FrequentAction, List<String>>,
    ttsSpeaking: Boolean,
    enabled: Boolean,
    handler: FrequentActionHandler,
    plainNavigationKeysAllowed: () -> Boolean = { true },
): Modifier =
    onPreviewKeyEvent { event ->
        if (!enabled) return@onPreviewKeyEvent false
        // plainNavigationKeysAllowed is invoked on each event, so it reads the current focus state
        // rather than one captured at composition.
        dispatchFrequentActionKeyEvent(
            event = event,
            shortcuts = shortcuts,
            ttsSpeaking = ttsSpeaking,
            handler = handler,
            plainNavigationKeysAllowed = plainNavigationKeysAllowed(),
        )
    }

@Composable
fun Modifier.workspaceFrequentActionKeySink(
    shortcuts: Map<FrequentAction, List<String>>,
    ttsSpeaking: Boolean,
    enabled: Boolean,
    handler: FrequentActionHandler,
    keyFocus: WorkspaceKeyFocus,
): Modifier {
    val focusable = enabled
    // Keyed on enabled, so focus is requested again each time the sink switches from disabled to
    // enabled.
    LaunchedEffect(enabled) {
        if (enabled) {
            keyFocus.focusWorkspace()
        }
    }
    val scope = rememberCoroutineScope()
    return this
        .focusRequester(keyFocus.requester)
        .onFocusChanged {
            // isFocused is true only for the sink itself; hasFocus below also counts focused
            // descendants.
            keyFocus.sinkFocused = it.isFocused
            // When nothing in the workspace holds focus any more (a closed dialog, menu or panel),
            // focus comes back to the sink once the change has settled.
            if (!it.hasFocus) scope.launch { keyFocus.focusWorkspace() }
        }
        .focusable(focusable)
        .frequentActionKeyRouter(
            shortcuts = shortcuts,
            ttsSpeaking = ttsSpeaking,
            enabled = enabled,
            handler = handler,
            plainNavigationKeysAllowed = { keyFocus.sinkFocused },
        ).mouseHistoryButtons(
            enabled = enabled,
            handler = handler,
        )
}

/**
 * Defaults to null, so readers must cope with no provider.
 */
val LocalWorkspaceKeyFocus = staticCompositionLocalOf<WorkspaceKeyFocus?> { null }

// Maps the mouse back/forward side buttons to history navigation.
private fun Modifier.mouseHistoryButtons(
    enabled: Boolean,
    handler: FrequentActionHandler,
): Modifier =
    if (!enabled) {
        this
    } else {
        // Keyed on handler, so the loop restarts with the new handler when it changes.
        this.pointerInput(handler) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees presses before children do; the event is not consumed,
                    // so children still receive it.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type != PointerEventType.Press) continue
                    when {
                        // Back is checked first, so a press with both buttons down only navigates
                        // backward.
                        event.buttons.isBackPressed ->
                            handler.handle(FrequentAction.NAVIGATE_BACKWARD)
                        event.buttons.isForwardPressed ->
                            handler.handle(FrequentAction.NAVIGATE_FORWARD)
                    }
                }
            }
        }
    }
