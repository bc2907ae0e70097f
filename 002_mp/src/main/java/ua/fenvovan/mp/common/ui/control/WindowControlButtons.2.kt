package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Wraps window control content and shows a tip on hover or long press.
@Composable
internal fun WindowControlTooltipBox(
    text: String,
    modifier: Modifier = Modifier,
    longPressText: String? = null,
    content: @Composable () -> Unit
) {
    // Nothing to show: render the content without tooltip handling.
    if (text.isBlank()) {
        Box(modifier = modifier) {
            content()
        }
        return
    }
    val coroutineScope = rememberCoroutineScope()
    val longPressTimeoutMs = LocalViewConfiguration.current.longPressTimeoutMillis
    val tipOnLongTouch = LocalTipOnLongTouch.current
    val fullTooltipText = if (longPressText.isNullOrBlank()) text else "$text\n$longPressText"
    // Keyed on the text, so changed text starts hidden.
    var tooltipShown by remember(fullTooltipText) { mutableStateOf(false) }
    // One token per box instance; a popup renders only while the shared owner equals this box's
    // token.
    val tooltipToken = remember { Any() }
    // Releases this box's token when it leaves composition, so a removed box keeps no claim on the
    // shared tooltip.
    DisposableEffect(tooltipToken) {
        onDispose {
            ActiveWindowControlTooltip.release(tooltipToken)
        }
    }
    Box(
        modifier = modifier.pointerInput(fullTooltipText, longPressTimeoutMs, tipOnLongTouch) {
            var showJob: Job? = null
            var hideJob: Job? = null
            // -1 means no press is being timed; reset on every release.
            var touchStartedAtMs = -1L
            fun showAfter(delayMs: Long) {
                // Each new request cancels both pending jobs, so only the latest show or hide
                // takes effect.
                showJob?.cancel()
                hideJob?.cancel()
                showJob = coroutineScope.launch {
                    delay(delayMs)
                    // The owner is set before the flag, so taking over hides any other box's tip.
                    ActiveWindowControlTooltip.owner = tooltipToken
                    tooltipShown = true
                }
            }

            fun hideAfter(delayMs: Long) {
                showJob?.cancel()
                hideJob?.cancel()
                hideJob = coroutineScope.launch {
                    delay(delayMs)
                    tooltipShown = false
                    ActiveWindowControlTooltip.release(tooltipToken)
                }
            }

            awaitPointerEventScope {
                while (true) {
                    // Initial pass sees each event before the content handles it. The changes are
                    // never consumed, so clicks still reach the content.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { change ->
                        val isTouchPointer = change.type == PointerType.Touch
                        val shouldOpenTip = change.pressed
                        val shouldCloseTip = !change.pressed || (isTouchPointer && !tipOnLongTouch)
                        val shouldEnsureTipHidden = isTouchPointer && !tipOnLongTouch
                        if (shouldOpenTip && touchStartedAtMs < 0L) {
                            touchStartedAtMs = event.changes.firstOrNull()?.uptimeMillis ?: 0L
                        }
                        when {
                            shouldOpenTip && !isTouchPointer -> hideAfter(0)
                            shouldOpenTip -> showAfter(longPressTimeoutMs)
                            shouldCloseTip -> {
                                // A release within the long-press timeout counts as short. For
                                // example, with a 500 ms timeout, a press at 1000 and a release at
                                // 1300 give 300, which is inside 0..500.
                                val touchDuration =
                                    (event.changes.firstOrNull()?.uptimeMillis ?: touchStartedAtMs) - touchStartedAtMs
                                if (touchStartedAtMs >= 0 &&
                                    touchDuration in 0..longPressTimeoutMs
                                ) {
                                    showAfter(0)
                                    hideAfter(longPressTimeoutMs)
                                } else {
                                    hideAfter(longPressTimeoutMs)
                                }
                                touchStartedAtMs = -1L
                            }

                            shouldEnsureTipHidden -> hideAfter(0)
                        }
                    }
                }
            }
        }
    ) {
        content()
        if (tooltipShown && ActiveWindowControlTooltip.owner == tooltipToken) {
            // Not focusable and not dismissed by back or an outside click; only the state above
            // controls visibility.
            Popup(
                popupPositionProvider = WindowControlTooltipPositionProvider(),
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                )
            ) {
                TooltipContent(text = fullTooltipText)
            }
        }
    }
}
