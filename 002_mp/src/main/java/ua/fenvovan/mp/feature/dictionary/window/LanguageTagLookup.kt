/*
 * Wraps device voice preferences as a function that maps a TTS window kind to that kind's note
 * language preference.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsWindowKind

private class LanguageTagLookup(
    private val preferences: TtsDeviceVoicePreferences,
) : (TtsWindowKind) -> NoteTtsLanguagePreference {
    override fun invoke(kind: TtsWindowKind): NoteTtsLanguagePreference =
        preferences.languagePreference(kind)
}
