/*
 * Turns AWT window focus changes into callbacks: one composable reports losing focus, the other
 * reports gaining it. Each adds a WindowFocusListener inside a DisposableEffect keyed on the
 * window and the callback, and removes it when the effect is disposed.
 */
package ua.fenvovan.mp.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

@Composable
fun ObserveDesktopWindowMovedToBackground(
    window: Window,
    onMovedToBackground: () -> Unit,
) {
    // If the callback lambda changes between recompositions, the listener is removed and added
    // again.
    DisposableEffect(window, onMovedToBackground) {
        val listener = object : WindowFocusListener {
            override fun windowGainedFocus(event: WindowEvent) = Unit
            override fun windowLostFocus(event: WindowEvent) {
                onMovedToBackground()
            }
        }
        window.addWindowFocusListener(listener)
        onDispose {
            window.removeWindowFocusListener(listener)
        }
    }
}

@Composable
fun ObserveDesktopWindowBecameForeground(
    window: Window,
    onBecameForeground: () -> Unit,
) {
    DisposableEffect(window, onBecameForeground) {
        val listener = object : WindowFocusListener {
            override fun windowGainedFocus(event: WindowEvent) {
                onBecameForeground()
            }

            override fun windowLostFocus(event: WindowEvent) = Unit
        }
        window.addWindowFocusListener(listener)
        // Focus gained before the listener was added sends no event, so the current focus state is
        // checked once at the start.
        if (window.isFocused) {
            onBecameForeground()
        }
        // Removing the listener here stops an old callback from firing after the keys change or
        // the composable leaves composition.
        onDispose {
            window.removeWindowFocusListener(listener)
        }
    }
}
