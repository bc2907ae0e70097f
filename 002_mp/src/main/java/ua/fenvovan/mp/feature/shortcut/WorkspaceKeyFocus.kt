package ua.fenvovan.mp.feature.shortcut

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults

/**
 * Keyboard-focus state for the workspace shortcuts: the [requester] of the workspace key
 * sink and whether that sink currently holds key-input focus.
 *
 * [sinkFocused] gates [allowsChord]: the plain-navigation chords
 * ([FrequentActionDefaults.isPlainNavigationChord]) fire only while the workspace sink
 * holds focus; all other chords always fire.
 */
@Stable
class WorkspaceKeyFocus {
    /**
     * requestFocus only succeeds once this requester is attached to the workspace key sink. Until
     * then focusWorkspace silently does nothing.
     */
    val requester = FocusRequester()

    /** True while the workspace key sink holds key-input focus. */
    var sinkFocused: Boolean by mutableStateOf(false)
        /**
         * Only code in this module can change it, which keeps outside callers from changing what
         * allowsChord returns.
         */
        internal set

    fun focusWorkspace() {
        // Failures to request focus (e.g. the requester not attached yet) are ignored.
        runCatching { requester.requestFocus() }
    }

    /** Whether the global plain-navigation chords should fire right now. */
    fun allowsChord(chord: String): Boolean = sinkFocused || !FrequentActionDefaults.isPlainNavigationChord(chord)
}
