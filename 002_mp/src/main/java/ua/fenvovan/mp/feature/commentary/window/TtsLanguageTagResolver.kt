/*
 * Adapts TtsDeviceVoicePreferences to a plain function from window kind to language preference, so
 * it can be passed wherever such a function is expected.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsWindowKind

class TtsLanguageTagResolver(
    private val preferences: TtsDeviceVoicePreferences,
) : (TtsWindowKind) -> NoteTtsLanguagePreference {
    override fun invoke(windowKind: TtsWindowKind): NoteTtsLanguagePreference {
        return preferences.languagePreference(windowKind)
    }
}
