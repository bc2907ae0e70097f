package ua.fenvovan.mp.feature.shortcut

/**
 * The one global hook between the window's key events and the workspace: the workspace sets
 * [onChord] while it is composed.
 */
object FrequentActionHardwareKeyBridge {
    var onChord: ((String) -> Boolean)? = null

    @JvmName("setOnChordPlain")
    fun setOnChord(handler: ((String) -> Boolean)?) {
        onChord = handler
    }

    fun dispatch(chord: String): Boolean {
        if (chord.isEmpty()) return false
        return onChord?.invoke(chord) ?: false
    }
}
