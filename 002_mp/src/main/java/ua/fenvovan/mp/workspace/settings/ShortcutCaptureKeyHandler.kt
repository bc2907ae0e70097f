package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import ua.fenvovan.mp.feature.shortcut.ComposeKeyChord

/** Stores the chord of a key-down event into [captured]; consumes the event only when a chord was produced. */
internal class ShortcutCaptureKeyHandler(
    private val captured: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unconsumed, so only presses are captured.
        if (event.type != KeyEventType.KeyDown) return false
        val chord = ComposeKeyChord.fromKeyEvent(event)
        // An empty chord leaves captured unchanged and lets the event propagate.
        if (chord.isEmpty()) return false
        captured.value = chord
        return true
    }
}
