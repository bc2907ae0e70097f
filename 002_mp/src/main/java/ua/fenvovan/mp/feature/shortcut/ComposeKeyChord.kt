/*
 * Turns a Compose key event into a chord string by reading its four modifier flags and naming its
 * key, then passing both to KeyChordCodec.encode. keyName tries a fixed table of named keys first.
 * Letters, digits and function keys are named by their position in three ordered lists.
 */
package ua.fenvovan.mp.feature.shortcut

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import ua.fenvovan.mp.domain.shortcut.KeyChordCodec

/**
 * Turns a Compose key event into a chord string such as `CTRL-SHIFT-B`. A modifier key alone or an
 * unnamed key gives an empty chord.
 */
object ComposeKeyChord {
    /**
     * KeyChordCodec.encode decides how the flags and the name are ordered and joined. Here each
     * flag is only copied from the event.
     */
    fun fromKeyEvent(event: KeyEvent): String =
        KeyChordCodec.encode(
            KeyChordCodec.Modifiers(
                ctrl = event.isCtrlPressed,
                alt = event.isAltPressed,
                meta = event.isMetaPressed,
                shift = event.isShiftPressed,
            ),
            keyName(event.key),
        )

    // Names follow the stored default chords (DOWN, PAGE_UP, GRAVE, ...).
    private fun keyName(key: Key): String = when (key) {
        // The named branches are tried before the list lookups. These strings must match stored
        // chords exactly, so renaming one stops any saved chord that uses the old name from
        // matching.
        Key.DirectionUp -> "UP"
        Key.DirectionDown -> "DOWN"
        Key.DirectionLeft -> "LEFT"
        Key.DirectionRight -> "RIGHT"
        Key.PageUp -> "PAGE_UP"
        Key.PageDown -> "PAGE_DOWN"
        Key.MoveHome -> "MOVE_HOME"
        Key.MoveEnd -> "MOVE_END"
        Key.Escape -> "ESCAPE"
        Key.Enter -> "ENTER"
        Key.Tab -> "TAB"
        Key.Spacebar -> "SPACE"
        // Backspace is named DEL and Delete is named FORWARD_DEL, so a chord for the Delete key
        // must be stored as FORWARD_DEL.
        Key.Backspace -> "DEL"
        Key.Delete -> "FORWARD_DEL"
        Key.Insert -> "INSERT"
        Key.Grave -> "GRAVE"
        Key.Equals -> "EQUALS"
        Key.Minus -> "MINUS"
        Key.Plus -> "PLUS"
        Key.Comma -> "COMMA"
        Key.Period -> "PERIOD"
        Key.Slash -> "SLASH"
        Key.Backslash -> "BACKSLASH"
        Key.Semicolon -> "SEMICOLON"
        Key.Apostrophe -> "APOSTROPHE"
        Key.LeftBracket -> "LEFT_BRACKET"
        Key.RightBracket -> "RIGHT_BRACKET"
        Key.Menu -> "MENU"
        Key.Search -> "SEARCH"
        Key.VolumeUp -> "VOLUME_UP"
        Key.VolumeDown -> "VOLUME_DOWN"
        in letterKeys -> ('A' + letterKeys.indexOf(key)).toString()
        in digitKeys -> digitKeys.indexOf(key).toString()
        in functionKeys -> "F" + (functionKeys.indexOf(key) + 1)
        else -> ""
    }

    /**
     * The list order gives the letter: Key.C sits at index 2, so its name is 'A' + 2, which is
     * "C". Inserting or reordering entries changes every later name.
     */
    private val letterKeys = listOf(
        Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
        Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
    )

    /**
     * The index is the digit itself: Key.Seven sits at index 7 and gives "7".
     */
    private val digitKeys = listOf(
        Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine,
    )

    /**
     * The index plus one gives the number: Key.F10 sits at index 9 and gives "F10". Keys past F12
     * are not listed, so they fall through to the empty name.
     */
    private val functionKeys = listOf(
        Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6, Key.F7, Key.F8, Key.F9, Key.F10, Key.F11, Key.F12,
    )
}
