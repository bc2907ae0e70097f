package ua.fenvovan.mp.feature.shortcut

import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults

/**
 * Finds the action bound to a chord and hands it to the handler.
 */
object FrequentActionDispatcher {
    fun dispatch(
        chord: String,
        shortcuts: Map<FrequentAction, List<String>>,
        ttsSpeaking: Boolean,
        handler: FrequentActionHandler,
    ): Boolean {
        // While speech plays, the volume keys keep their own meaning.
        if (ttsSpeaking && FrequentActionDefaults.isVolumeChord(chord)) return false
        val action = FrequentAction.findMatching(chord, shortcuts) ?: return false
        return handler.handle(action)
    }
}
