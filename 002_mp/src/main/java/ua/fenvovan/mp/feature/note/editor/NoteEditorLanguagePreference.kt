/*
 * Lets the notes editor use the device voice preferences' per-window language lookup as a plain
 * function value.
 */
package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsWindowKind

/**
 * A bound reference, so each call passes the window kind to this instance's languagePreference.
 */
internal val TtsDeviceVoicePreferences.notesLanguagePreference: (TtsWindowKind) -> NoteTtsLanguagePreference
    get() = this::languagePreference
