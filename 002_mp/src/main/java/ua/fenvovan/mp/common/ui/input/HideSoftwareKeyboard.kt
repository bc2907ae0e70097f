/*
 * Hides the software keyboard on several triggers: a mode turning inactive, a key changing, a tap,
 * the start of a scroll, or a press outside the focused field. The outside-press path shares one
 * SoftwareKeyboardDismissHost through a composition local. trackSoftwareKeyboardFocus writes the
 * owner token and the focused field's window bounds, and keepSoftwareKeyboardOnInteraction
 * registers extra bounds by token. hideSoftwareKeyboardOutsideFocusedField reads both on each
 * first down. Every path calls the callback from rememberHideSoftwareKeyboard, which clears focus,
 * hides the keyboard, resigns it on the platform, and then resets the host.
 */
package ua.fenvovan.mp.common.ui.input

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Wait in milliseconds before the second host reset in rememberHideSoftwareKeyboard; it is used
 * only when hasPlatformSoftwareKeyboardResign() is true.
 */
private const val IosKeyboardResignFollowUpDelayMs = 32L

/** Fallback host used when no dismiss scope provides one. */
private val NoSoftwareKeyboardDismissHost = SoftwareKeyboardDismissHost()

/**
 * A static local, so a change of the provided host recomposes the whole provided subtree. Code
 * outside any dismiss scope reads and writes the single shared fallback host.
 */
private val LocalSoftwareKeyboardDismissHost =
    staticCompositionLocalOf { NoSoftwareKeyboardDismissHost }

/** Returns a callback that hides the software keyboard and clears focus. */
@Composable
fun rememberHideSoftwareKeyboard(): () -> Unit {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val dismissHost = LocalSoftwareKeyboardDismissHost.current
    val scope = rememberCoroutineScope()
    // Keyed on all four inputs so the callback keeps its identity between recompositions. Callers
    // use it as a pointerInput or LaunchedEffect key, so a new identity would restart those
    // handlers.
    return remember(keyboardController, focusManager, dismissHost, scope) {
        {
            // force = true clears focus even when the focused node would otherwise keep it. The
            // hide step is skipped when no keyboard controller is present.
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            resignPlatformSoftwareKeyboard()
            scope.launch {
                // Stale owner or bounds would keep suppressing dismissal. Kept entries come back
                // only when their elements are positioned again.
                dismissHost.owner = null
                dismissHost.focusedBoundsInWindow = null
                dismissHost.keepBoundsInWindow.clear()
                awaitHideSoftwareKeyboardCompletion()
                // Clear the owners again once the platform resign has run.
                if (hasPlatformSoftwareKeyboardResign()) {
                    // Waits 32 ms and then repeats the reset, so owner or bounds written by focus
                    // or positioning callbacks in that interval are wiped too.
                    delay(IosKeyboardResignFollowUpDelayMs)
                    dismissHost.owner = null
                    dismissHost.focusedBoundsInWindow = null
                    dismissHost.keepBoundsInWindow.clear()
                }
            }
        }
    }
}

/** Dismiss keyboard when a major UI mode becomes inactive (e.g. pane closes). */
@Composable
fun HideSoftwareKeyboardOnDeactivate(active: Boolean) {
    val hideKeyboard = rememberHideSoftwareKeyboard()
    // Starts at the initial value, so the first run never hides. Only a true-to-false change
    // hides; for example, true then false hides, and false then true does nothing.
    var wasActive by remember { mutableStateOf(active) }
    LaunchedEffect(active) {
        if (wasActive && !active) {
            hideKeyboard()
        }
        wasActive = active
    }
}

/** Dismiss keyboard when the active section / selection key changes. */
@Composable
fun HideSoftwareKeyboardOnKeyChange(key: Any?) {
    val hideKeyboard = rememberHideSoftwareKeyboard()
    var previousKey by remember { mutableStateOf(key) }
    // The first run only records the key. After that, each change hides, so the keys A, B, A hide
    // twice.
    var initialized by remember { mutableStateOf(false) }
    LaunchedEffect(key) {
        if (!initialized) {
            initialized = true
            previousKey = key
            return@LaunchedEffect
        }
        if (previousKey != key) {
            hideKeyboard()
            previousKey = key
        }
    }
}

/** Dismiss keyboard when the user taps empty content around an input field. */
fun Modifier.hideSoftwareKeyboardOnTap(): Modifier = composed {
    val hideKeyboard = rememberHideSoftwareKeyboard()
    // Keyed by the callback, so the tap detector restarts when the callback's identity changes.
    pointerInput(hideKeyboard) {
        detectTapGestures(onTap = { hideKeyboard() })
    }
}

/** Dismiss keyboard while scrolling (lists / long content). */
@Composable
fun HideSoftwareKeyboardOnScroll(listState: LazyListState) {
    val hideKeyboard = rememberHideSoftwareKeyboard()
    LaunchedEffect(listState, hideKeyboard) {
        // distinctUntilChanged plus filter fires once per false-to-true change, not on every
        // scroll frame. If a scroll is already in progress when collection starts, it fires at
        // once.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                hideKeyboard()
            }
    }
}

/**
 * Register the focused element's bounds for outside-field keyboard dismissal.
 */
fun Modifier.trackSoftwareKeyboardFocus(): Modifier = composed {
    // When the flag is off, the modifier is returned unchanged and nothing registers.
    if (!dismissSoftwareKeyboardOnOutsideInteraction) return@composed this
    val host = LocalSoftwareKeyboardDismissHost.current
    // Identifies this element in the shared host and is compared by reference.
    val ownerToken = remember { Any() }
    this
        .onFocusChanged { focusState ->
            if (focusState.hasFocus) {
                // Gaining focus takes ownership from whichever field held it before.
                host.owner = ownerToken
            } else if (host.owner === ownerToken) {
                // Clears only while this token is still the owner, so a late focus loss cannot
                // wipe state another field has since taken.
                host.owner = null
                host.focusedBoundsInWindow = null
            }
        }
        .onGloballyPositioned { coordinates ->
            if (host.owner === ownerToken && coordinates.isAttached) {
                // Refreshed on every positioning pass while this element is the owner, so the
                // stored rectangle follows the field as it moves or scrolls.
                host.focusedBoundsInWindow = coordinates.boundsInWindow()
            }
        }
}

/**
 * Keep the software keyboard visible when the user taps or drags this UI element,
 * including the focused field and unrelated controls (buttons, pickers, etc.).
 */
fun Modifier.keepSoftwareKeyboardOnInteraction(): Modifier = composed {
    if (!dismissSoftwareKeyboardOnOutsideInteraction) return@composed this
    val host = LocalSoftwareKeyboardDismissHost.current
    val ownerToken = remember { Any() }
    DisposableEffect(host, ownerToken) {
        onDispose {
            // Without removal, the rectangle of a disposed element would keep suppressing
            // dismissal in that area.
            host.keepBoundsInWindow.remove(ownerToken)
        }
    }
    onGloballyPositioned { coordinates ->
        if (coordinates.isAttached) {
            // Keyed by token, so each layout pass overwrites this element's single entry.
            host.keepBoundsInWindow[ownerToken] = coordinates.boundsInWindow()
        }
    }
}

/**
 * Dismiss the software keyboard when interacting outside the focused field bounds,
 * keeping it while the pointer lands inside the focused field or an element marked
 * with [keepSoftwareKeyboardOnInteraction].
 */
fun Modifier.hideSoftwareKeyboardOutsideFocusedField(): Modifier = composed {
    if (!dismissSoftwareKeyboardOnOutsideInteraction) return@composed this
    val host = LocalSoftwareKeyboardDismissHost.current
    // Checked when this modifier composes. If no owner is set at that moment, no pointer handling
    // is added.
    if (host.owner == null) return@composed this
    val hideKeyboard = rememberHideSoftwareKeyboard()
    // Kept so that pointer positions, which are local to this layout, can be converted to window
    // space.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    this
        .onGloballyPositioned { coordinates = it }
        .pointerInput(hideKeyboard, host) {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed = false sees the down before children
                // handle it, so presses on buttons are checked too. Nothing is consumed, so
                // children still get the event.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val layoutCoordinates = coordinates
                // Ignores presses that arrive before layout or after detachment.
                if (layoutCoordinates == null || !layoutCoordinates.isAttached) return@awaitEachGesture
                val windowPosition = layoutCoordinates.localToWindow(down.position)
                // For example, with focused bounds (0,100)-(400,160), a down at window (50,300) is
                // outside. The keyboard then hides unless some kept rectangle contains that point.
                val insideFocused = host.focusedBoundsInWindow?.contains(windowPosition) == true
                val insideKept = host.keepBoundsInWindow.values.any { it.contains(windowPosition) }
                if (!insideFocused && !insideKept) {
                    hideKeyboard()
                }
            }
        }
}

/**
 * Self-contained shell scope: tracks focused fields and hides the keyboard when tapping outside them.
 */
@Composable
fun SoftwareKeyboardDismissScope(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // With the flag off, no host is provided, and a Box is added only when the caller passed a
    // modifier.
    if (!dismissSoftwareKeyboardOnOutsideInteraction) {
        if (modifier == Modifier) {
            content()
        } else {
            Box(modifier) { content() }
        }
        return
    }
    // One host per scope, remembered across recompositions; nested fields and kept elements
    // register into it.
    val host = remember { SoftwareKeyboardDismissHost() }
    CompositionLocalProvider(LocalSoftwareKeyboardDismissHost provides host) {
        Box(modifier.hideSoftwareKeyboardOutsideFocusedField()) {
            content()
        }
    }
}

/** Column variant of [SoftwareKeyboardDismissScope]. */
@Composable
fun SoftwareKeyboardDismissColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Does not check the flag itself. hideSoftwareKeyboardOutsideFocusedField returns the modifier
    // unchanged when the flag is off, so the column is then a plain Column with its own host.
    val host = remember { SoftwareKeyboardDismissHost() }
    CompositionLocalProvider(LocalSoftwareKeyboardDismissHost provides host) {
        Column(modifier.hideSoftwareKeyboardOutsideFocusedField()) {
            content()
        }
    }
}

/** Container that provides the given dismiss host to nested inputs. */
@Composable
fun SoftwareKeyboardDismissSlot(
    host: SoftwareKeyboardDismissHost,
    content: @Composable () -> Unit
) {
    if (!dismissSoftwareKeyboardOnOutsideInteraction) {
        content()
        return
    }
    // Uses a host owned by the caller, so several slots can share one host's owner and bounds.
    CompositionLocalProvider(LocalSoftwareKeyboardDismissHost provides host) {
        Box(Modifier.hideSoftwareKeyboardOutsideFocusedField()) {
            content()
        }
    }
}
