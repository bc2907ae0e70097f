/*
 * Wraps TtsDeviceVoicePreferences as a plain function from TtsWindowKind to
 * NoteTtsLanguagePreference, so it can be passed anywhere such a function type is expected.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsWindowKind

internal class TtsLanguagePreferenceLookup(
    private val receiver: TtsDeviceVoicePreferences,
) : Function1<TtsWindowKind, NoteTtsLanguagePreference> {
    override fun invoke(windowKind: TtsWindowKind): NoteTtsLanguagePreference =
        receiver.languagePreference(windowKind)
}
